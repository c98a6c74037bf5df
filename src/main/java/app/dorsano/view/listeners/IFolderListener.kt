/*
 * Callbacks for folders: a clicked FolderItem, or the premium entry.
 */
package app.dorsano.view.listeners

import app.dorsano.models.FolderItem

interface IFolderListener {

    fun onPremiumClicked()
    fun onFolderClicked(folderItem: FolderItem)

}
