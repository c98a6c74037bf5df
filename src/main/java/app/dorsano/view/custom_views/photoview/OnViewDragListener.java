/*
 * Callback receiving horizontal and vertical drag deltas dx and dy.
 */
package app.dorsano.view.custom_views.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
