package app.dorsano.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentTransactionUtil {

    /**
     * Puts [fragment] into the container, sliding the new one in from the left and the old one
     * out to the right.
     */
    fun swipeRight(fragment: Fragment, fragmentManager: FragmentManager, containerId: Int) {
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(containerId, fragment)
            .commit()
    }
}
