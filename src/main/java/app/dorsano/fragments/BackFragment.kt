/*
 * Base fragment that turns on the action bar's Up arrow once its view exists; the host must be an
 * AppCompatActivity with a support action bar, or the !! calls throw.
 */
package app.dorsano.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class BackFragment : Fragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
