/*
 * Common type for list entries, where getType returns the adapter view type.
 */
package app.dorsano.models

interface GalleryItem {
    fun getType(): Int
}
