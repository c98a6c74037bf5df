/*
 * Callback for a fling with both MotionEvents and velocities, returning a boolean.
 */
package app.dorsano.view.custom_views.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY);

}
