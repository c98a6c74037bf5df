/*
 * Callback for a scale change, given its factor and focus point.
 */
package app.dorsano.view.custom_views.photoview;

public interface OnScaleChangedListener {
	
	void onScaleChange(float scaleFactor, float focusX, float focusY);

}
