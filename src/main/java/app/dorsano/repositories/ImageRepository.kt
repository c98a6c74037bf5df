/*
 * Adapts an ImageTool to RxJava streams and exposes the DAO unchanged.
 */
package app.dorsano.repositories

import app.dorsano.models.ImageItem
import app.dorsano.repositories.image_tools.ImageTool
import app.dorsano.room.ImageDao
import io.reactivex.Completable
import io.reactivex.Flowable

class ImageRepository(
    private val imageTool: ImageTool,
    val imageDao: ImageDao
) {

    /**
     * getImage runs when scanDevice is called, not on subscription.
     */
    fun scanDevice(): Flowable<List<ImageItem>> =
        Flowable.just(imageTool.getImage())

    /**
     * The deletion runs only once the Completable is subscribed.
     */
    fun deleteImage(imageItem: ImageItem): Completable =
        Completable.fromRunnable { imageTool.deleteImage(imageItem) }
}
