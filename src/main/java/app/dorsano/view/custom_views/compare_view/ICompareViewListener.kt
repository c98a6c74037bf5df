package app.dorsano.view.custom_views.compare_view

/**
 * Event on a pointer moving
 */
interface ICompareViewListener {
    /**
     * Receives the raw screen x of each drag move on the pointer.
     */
    fun onPointerMoving(xCoordinate: Int)
}
