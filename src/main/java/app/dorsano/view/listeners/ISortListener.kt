/*
 * Sort callbacks: one when sorting closes, one carrying the chosen sort as an Int.
 */
package app.dorsano.view.listeners

interface ISortListener {

    fun sortClosed()

    fun selectSort(sort: Int)

}
