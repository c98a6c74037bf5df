/*
 * Names the state of a game: undecided, drawn, or won by the first or second player. A status is
 * parcelled as its constant name and restored with valueOf, so renaming a constant breaks the
 * reading of parcels written before.
 */
package app.dorsano.voting.tournament

import android.os.Parcel
import android.os.Parcelable

enum class GameStatus : Parcelable{
    READY,
    TIE,
    WINNER1,
    WINNER2;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
    }

    override fun describeContents() : Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GameStatus> {
        override fun createFromParcel(parcel : Parcel) : GameStatus {
            return GameStatus.valueOf(parcel.readString()!!)
        }

        override fun newArray(size : Int) : Array<GameStatus?> {
            return arrayOfNulls(size)
        }
    }
}
