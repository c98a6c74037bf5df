/*
 * Callback that passes a selected CompareMode to its implementer.
 */
package app.dorsano.view.listeners

import app.dorsano.models.CompareMode

interface ICompareSystemListener {

    fun systemSelected(mode: CompareMode)

}
