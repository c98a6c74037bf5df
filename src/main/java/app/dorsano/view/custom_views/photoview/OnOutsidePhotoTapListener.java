/*
 * Callback given the ImageView for a tap reported outside the photo.
 */
package app.dorsano.view.custom_views.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);

}
