/*
 * Fades views in and out using the fade_in and fade_out animation resources. Each direction has
 * two overloads, one with and one without a caller-supplied listener.
 */
package app.dorsano.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import app.dorsano.R

class AnimationUtil(val context: Context) {

    fun showView(view: View){
        // The view is made visible before the animation starts; a GONE view would not show the
        // fade-in.
        view.visibility = View.VISIBLE
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
    }

    fun showView(view: View, listener: Animation.AnimationListener){
        view.visibility = View.VISIBLE
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        animation.setAnimationListener(listener)
        view.startAnimation(animation)
    }

    fun dismissView(view : View){
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(p0: Animation?) {
            }

            // The view is hidden only once the fade ends, so it stays on screen while it fades
            // out.
            override fun onAnimationEnd(p0: Animation?) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        view.startAnimation(animation)
    }

    /**
     * In this overload the view's visibility is never changed; the supplied listener must hide the
     * view if that is wanted.
     */
    fun dismissView(view : View, listener: Animation.AnimationListener){
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animation.setAnimationListener(listener)
        view.startAnimation(animation)
    }
}
