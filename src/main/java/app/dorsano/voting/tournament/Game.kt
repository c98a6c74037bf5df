/*
 * Holds one match between two players and its result, and carries both across Android parcels.
 * Setting a result through setStatus also updates each player's tournament score and the win, loss
 * or tie totals of their images, while writing the status field directly changes only the status.
 */
package app.dorsano.voting.tournament

import android.os.Parcel
import android.os.Parcelable

class Game(
    val player1 : Player,
    val player2 : Player,
    internal var status : GameStatus = GameStatus.READY
) : Parcelable {

    fun getGameStatus() = status

    /**
     * The counters grow on every call, so setting a result twice counts it twice, and READY
     * changes nothing but the status.
     */
    fun setStatus(status : GameStatus) {
        when(status){
            GameStatus.WINNER1 ->{
                player1.scope++
                player1.imageItem.totalWins++
                player2.imageItem.totalLosses++
            }
            GameStatus.WINNER2 -> {
                player1.imageItem.totalLosses++
                player2.scope++
                player2.imageItem.totalWins++
            }
            GameStatus.TIE -> {
                player1.imageItem.totalTies++
                player1.scope += 0.5
                player2.imageItem.totalTies++
                player2.scope += 0.5
            }
            else -> {}
        }
        this.status = status
    }

    /**
     * The write order is player1, player2, then the status name, and createFromParcel reads them
     * back in that same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        player1.writeToParcel(parcel, 0)
        player2.writeToParcel(parcel, 0)
        parcel.writeString(status.name)
    }

    override fun describeContents() : Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Game> {
        override fun createFromParcel(parcel : Parcel) : Game {
            return Game(Player.CREATOR.createFromParcel(parcel), Player.CREATOR.createFromParcel(parcel), GameStatus.valueOf(parcel.readString()!!))
        }

        override fun newArray(size : Int) : Array<Game?> {
            return arrayOfNulls(size)
        }
    }
}
