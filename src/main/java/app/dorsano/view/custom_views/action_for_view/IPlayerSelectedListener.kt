/*
 * ActionForView implements this so the adapter can mark a chip all-selected.
 */
package app.dorsano.view.custom_views.action_for_view

interface IPlayerSelectedListener {
    fun selectedAll(stars: Int)
    fun deselectedAll(stars: Int)
}
