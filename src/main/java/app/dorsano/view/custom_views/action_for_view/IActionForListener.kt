/*
 * Callbacks for share and delete taps accepted by ActionForView.
 */
package app.dorsano.view.custom_views.action_for_view

interface IActionForListener {
    fun onShareClicked()
    fun onDeleteClicked()
}
