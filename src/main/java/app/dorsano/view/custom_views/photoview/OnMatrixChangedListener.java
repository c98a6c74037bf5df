/*
 * Callback that receives a RectF when a matrix change is reported.
 */
package app.dorsano.view.custom_views.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {

	void onMatrixChanged(RectF rect);

}
