/*
 * Declares the Room reads and writes on the Images table. Reads come back as RxJava Flowables,
 * which Room re-emits when the table changes. Writes come back as Completables, which do nothing
 * until subscribed.
 */
package app.dorsano.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
interface ImageDao {

    @Query("SELECT * FROM Images")
    fun getAll(): Flowable<List<ImageEntity>>

    /**
     * The wildcards on both sides match imagePath anywhere in the stored path, not only as a
     * prefix; any % or _ inside imagePath also acts as a wildcard.
     */
    @Query("SELECT * FROM Images WHERE path LIKE '%' || :imagePath || '%'")
    fun getFolderVisibleItems(imagePath: String): Flowable<List<ImageEntity>>

    /**
     * When several rows share the lowest rating, only one row is emitted; on an empty table, a
     * Flowable of a single non-null entity emits nothing.
     */
    @Query("SELECT * FROM Images WHERE rating == (SELECT min(rating) FROM Images)")
    fun getMinRatingImage(): Flowable<ImageEntity>

    @Query("SELECT * FROM Images WHERE rating == (SELECT max(rating) FROM Images)")
    fun getMaxRatingImage(): Flowable<ImageEntity>

    /**
     * With REPLACE, inserting a row whose id already exists overwrites the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(images: List<ImageEntity>): Completable

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateAll(images: List<ImageEntity>): Completable

    /**
     * FAIL aborts this single-row update on a constraint conflict, unlike the REPLACE used by
     * updateAll.
     */
    @Update(onConflict = OnConflictStrategy.FAIL)
    fun update(image: ImageEntity): Completable

    @Delete
    fun delete(image: ImageEntity): Completable

    @Delete
    fun deleteAll(images: List<ImageEntity>): Completable

}
