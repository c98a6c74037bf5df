/*
 * Title callbacks: hide it, restore the default, or show a given string.
 */
package app.dorsano.view.listeners

interface ITitleListener {

    fun setHideTitle()
    fun setDefaultTitle()
    fun setCountTitle(title: String)

}
