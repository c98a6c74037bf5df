/*
 * Callbacks without arguments that switch the host between menu states.
 */
package app.dorsano.view.listeners

interface ICheckListener {

    fun noMenu()
    fun beginMenu()
    fun addDelete()
    fun addChallenge()
}
