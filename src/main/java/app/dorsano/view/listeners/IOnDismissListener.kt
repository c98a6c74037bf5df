/*
 * Single callback without arguments, invoked on dismissal.
 */
package app.dorsano.view.listeners

interface IOnDismissListener {

    fun onDismiss()

}
