/*
 * Pages through images one per page, inflating a page and letting Glide load each image's uri.
 * instantiateItem adds the page to the container and returns that view as the page key, so
 * isViewFromObject compares by identity and destroyItem removes the same view.
 */
package app.dorsano.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import app.dorsano.R
import app.dorsano.models.ImageItem

import com.bumptech.glide.Glide

class ImagePagerAdapter(
    val context: Context,
    private val imageList: ArrayList<ImageItem>
) :
    PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean =
        view === `object`

    override fun getCount(): Int = imageList.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = imageList[position]

        val inflater = LayoutInflater.from(context)

        val layout = inflater.inflate(R.layout.image_pager_row, container, false)
        val fullImage: ImageView = layout.findViewById(R.id.fullImage)
        Glide.with(context).load(item.uri)
            .into(fullImage);

        container.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {

        collection.removeView(view as View)
    }

    /**
     * Returns the image at a page position and throws IndexOutOfBoundsException for positions
     * outside the list.
     */
    fun getItem(position: Int): ImageItem {
        return imageList[position]
    }
}
