package app.dorsano.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.dorsano.voting.elo.DEFAULT_RATING

/**
 * id is the primary key. Rows built without a rating start at DEFAULT_RATING.
 */
@Entity(tableName = "Images")
data class ImageEntity (
        @PrimaryKey
        val id: String,
        val creationDate: Long,
        var rating: Int = DEFAULT_RATING,
        var path: String,
        var inHide: Boolean,
        var winCount: Int,
        var looseCount: Int,
        var tieCount: Int,
        var size: Long
)
