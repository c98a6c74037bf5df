/*
 * Callback for a view tap, given the View and x, y coordinates.
 */
package app.dorsano.view.custom_views.photoview;

import android.view.View;

public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);

}
