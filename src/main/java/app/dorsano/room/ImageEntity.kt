package app.dorsano.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is the primary key. Rows built without a rating start at 1400.
 */
@Entity(tableName = "Images")
data class ImageEntity (
        @PrimaryKey
        val id: String,
        val creationDate: Long,
        var rating: Int = 1400,
        var path: String,
        var inHide: Boolean,
        var winCount: Int,
        var looseCount: Int,
        var tieCount: Int,
        var size: Long
)
