/*
 * Top-level mutable variables sharing state across the app: the current comparison game, its
 * listener, a deleted image id, compare mode and image items.
 */
package app.dorsano.repositories

import app.dorsano.models.CompareMode
import app.dorsano.models.ImageItem
import app.dorsano.view.listeners.IOnComparedListener
import app.dorsano.voting.tournament.Game

var cacheComparisonPictures: Game? = null

var cacheListener: IOnComparedListener? = null

var deletedImageId: String = ""

var cachedCompareMode: CompareMode = CompareMode.SWISS_MODE

var cachedImageItems = emptyArray<ImageItem>()
