/*
 * Wraps an image as a tournament entrant with a running score, to which Game adds 1 for each win
 * and 0.5 for each tie. An empty image id marks a blank bye slot, and the parcel holds the image
 * followed by the score, in the order the creator reads them.
 */
package app.dorsano.voting.tournament

import android.os.Parcel
import android.os.Parcelable

import app.dorsano.models.ImageItem

class Player(
    val imageItem: ImageItem,
    var scope : Double = 0.0
) : Parcelable{

    fun isValid() = if (imageItem.id.isNotEmpty()) true else false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        imageItem.writeToParcel(parcel, 0)
        parcel.writeDouble(scope)
    }

    override fun describeContents() : Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Player> {
        override fun createFromParcel(parcel : Parcel) : Player {
            return Player(ImageItem.CREATOR.createFromParcel(parcel), parcel.readDouble())
        }

        override fun newArray(size : Int) : Array<Player?> {
            return arrayOfNulls(size)
        }
    }
}
