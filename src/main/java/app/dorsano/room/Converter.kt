/*
 * Translates between the in-memory ImageItem and the Room row ImageEntity, either one object or a
 * whole list; each list overload loops over its single-object overload and keeps the input order.
 */
package app.dorsano.room

import app.dorsano.models.ImageItem

class Converter {

    /**
     * Arguments are positional in ImageEntity's constructor order: rating goes third, and isHide
     * and fileSize land in the fields named inHide and size.
     */
    fun imageToRoom(imageItem: ImageItem): ImageEntity = ImageEntity(
        imageItem.id,
        imageItem.creationDate,
        imageItem.rating,
        imageItem.path,
        imageItem.isHide,
        imageItem.winCount,
        imageItem.looseCount,
        imageItem.tieCount,
        imageItem.fileSize
    )

    fun imageToRoom(imageList: List<ImageItem>): List<ImageEntity> {
        val tempList = ArrayList<ImageEntity>()
        imageList.forEach {
            tempList.add(imageToRoom(it))
        }
        return tempList
    }

    fun roomToImage(imageEntity: ImageEntity): ImageItem {
        val imageItem = ImageItem(
            imageEntity.id,
            imageEntity.creationDate,
            imageEntity.path,
            imageEntity.inHide,
            imageEntity.winCount,
            imageEntity.looseCount,
            imageEntity.tieCount,
            imageEntity.size
        )
        // ImageItem's constructor takes no rating, so the stored rating is copied in after
        // construction; without this line a loaded item would lose its saved rating.
        imageItem.rating = imageEntity.rating
        return imageItem
    }

    fun roomToImage(entityList: List<ImageEntity>): List<ImageItem> {
        val tempList = ArrayList<ImageItem>()
        entityList.forEach {
            tempList.add(roomToImage(it))
        }
        return tempList
    }

}
