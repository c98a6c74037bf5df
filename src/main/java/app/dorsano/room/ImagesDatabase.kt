/*
 * Defines the app's Room database over the Images table, built once per process under the file
 * name ImagesDB and reached through getInstance.
 */
package app.dorsano.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ImageEntity::class], version = 1, exportSchema = false)
abstract class ImagesDatabase : RoomDatabase() {

    abstract fun imageDao(): ImageDao

    companion object {
        @Volatile
        private var INSTANCE: ImagesDatabase? = null

        /**
         * Double-checked locking: the volatile field is read without the lock first, then checked
         * again inside it, so two threads cannot both build a database.
         */
        fun getInstance(context: Context): ImagesDatabase =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
                }

        /**
         * The application context is used so the long-lived singleton keeps no reference to an
         * activity.
         */
        private fun buildDatabase(context: Context) =
                Room.databaseBuilder(context.applicationContext, ImagesDatabase::class.java, "ImagesDB")
                        .build()
    }
}
