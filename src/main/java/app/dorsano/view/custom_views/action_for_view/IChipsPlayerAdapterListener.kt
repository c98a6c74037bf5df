/*
 * Chip taps in ActionForView request selecting or deselecting one star count.
 */
package app.dorsano.view.custom_views.action_for_view

interface IChipsPlayerAdapterListener {
    fun selectAll(numStars: Int)
    fun deselectAll(numStars: Int)
}
