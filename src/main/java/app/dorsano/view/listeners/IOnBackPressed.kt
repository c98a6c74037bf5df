/*
 * Single back-press hook whose answer is a Boolean.
 */
package app.dorsano.view.listeners

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
