/*
 * Callbacks ActionButton makes on a click, chosen by its current state.
 */
package app.dorsano.view.custom_views.action_button

interface IActionButtonListener {
    fun onBeginClicked()
    fun onCompareClicked()
}
