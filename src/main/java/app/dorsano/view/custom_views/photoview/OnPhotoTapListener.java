/*
 * Callback for a photo tap, given the ImageView and x, y coordinates.
 */
package app.dorsano.view.custom_views.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);

}
