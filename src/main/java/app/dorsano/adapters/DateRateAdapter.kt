/*
 * Shows a gallery list in a RecyclerView, with a premium header at adapter position 0, followed by
 * date, rating or emoji section headers, each followed by its image rows. All holders share one
 * selection map from image id to item. Taps on images and section headers change that map, then
 * refreshGalleryState reports the selection count to the menu and title listeners, and
 * notifyDataSetChanged redraws every check mark. Adapter positions are list indices plus one, and
 * section headers keep their list index so they can scan forward over their own images. The
 * adapter also gives fast-scroller labels that depend on the sort mode.
 */
package app.dorsano.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.dorsano.R
import app.dorsano.models.DateHeaderItem
import app.dorsano.models.EmojiHeaderItem
import app.dorsano.models.GalleryItem
import app.dorsano.models.ImageItem
import app.dorsano.models.RateHeaderItem
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.view.custom_views.SquareCardView
import app.dorsano.view.custom_views.fast_scroll.FastScroller
import app.dorsano.view.listeners.ICheckListener
import app.dorsano.view.listeners.IImageListener
import app.dorsano.view.listeners.ITitleListener
import app.dorsano.view_models.SORT_BY_DATE_NEW_FIRST
import app.dorsano.view_models.SORT_BY_DATE_OLD_FIRST
import app.dorsano.view_models.SORT_BY_EMOJI_MAX
import app.dorsano.view_models.SORT_BY_EMOJI_MIN

import com.bumptech.glide.Glide

const val DATE_ITEM_TYPE  = 0
const val IMAGE_ITEM_TYPE = 1
const val RATE_ITEM_TYPE = 2
const val EMOJI_ITEM_TYPE = 3
const val HEADER_TYPE = 4
const val FOOTER_TYPE=1
const val IMAGE_TYPE=0

class DateRateAdapter(
    private val context: Context,
    private val checkListener: ICheckListener,
    internal val imageListener: IImageListener,
    private val sort: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GalleryAdapter, FastScroller.SectionIndexer {

    /**
     * Holds the adapter's own copy of the items; setImages refills it in place and never replaces
     * it.
     */
    private var galleryItemList: ArrayList<GalleryItem> = ArrayList()
    /**
     * Once it is true, unselected images show an empty checkbox and a tap selects instead of
     * opening. refreshGalleryState forces it on whenever anything is selected.
     */
    var showEmptyCheckbox: Boolean = false
    /**
     * Keys are image ids, so selecting the same image twice stays one entry; the map's size is the
     * selection count used by the menu and title logic.
     */
    val stateMap = HashMap<String, ImageItem>()
    /**
     * Both heights stay -1 until a header or image row has been measured.
     */
    private var headerHeight = -1
    internal var imageHeight = -1
    var titleListener: ITitleListener? = null
    /**
     * Premium means ads are off; refresh() re-reads this preference and redraws the header when it
     * changes.
     */
    var isPremium: Boolean = !SharedPreferencesRepository(context).isShowAd()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Runs on each holder creation, so the menu and title get re-sent from the current
        // selection whenever new rows are inflated.
        refreshGalleryState()
        // View types are date, image, rate, emoji and the premium header. Any other type
        // gets an image row.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            IMAGE_ITEM_TYPE -> ImageViewHolder(
                LayoutInflater.from(context).inflate(R.layout.image_row, parent, false)
            )
            DATE_ITEM_TYPE -> DateViewHolder(
                LayoutInflater.from(context).inflate(R.layout.date_row, parent, false)
            )
            RATE_ITEM_TYPE -> RateViewHolder(
                LayoutInflater.from(context).inflate(R.layout.date_row, parent, false)
            )
            EMOJI_ITEM_TYPE -> EmojiViewHolder(
                LayoutInflater.from(context).inflate(R.layout.emoji_row, parent, false)
            )
            HEADER_TYPE -> PremiumHeaderViewHolder(
                if (isPremium)
                    LayoutInflater.from(context).inflate(R.layout.header_layout, parent, false)
                else
                    LayoutInflater.from(context).inflate(R.layout.premium_header_layout, parent, false)
            )

            else -> ImageViewHolder(
                LayoutInflater.from(context).inflate(R.layout.image_row, parent, false)
            )
        }
        return viewHolder
    }

    /**
     * The list is compared element by element, and an equal list skips the full redraw. The items
     * are copied into the adapter's list, so later changes to the caller's list are not seen.
     */
    fun setImages(galleryItemList: List<GalleryItem>) {
        if (galleryItemList != this.galleryItemList) {
            this.galleryItemList.clear()
            this.galleryItemList.addAll(galleryItemList)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the premium header at position 0.
        return galleryItemList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header only reads the ad preference, so it needs no list item.
        if (position == 0) {
            (holder as PremiumHeaderViewHolder).bind()
            return
        }

        // A list item of any other type is left unbound.
        when (galleryItemList[position - 1].getType()) {
            IMAGE_ITEM_TYPE -> {
                (holder as ImageViewHolder).bind(galleryItemList[position - 1] as ImageItem)
            }
            DATE_ITEM_TYPE -> {
                (holder as DateViewHolder).bind(galleryItemList[position - 1] as DateHeaderItem, position - 1)
            }
            RATE_ITEM_TYPE -> {
                (holder as RateViewHolder).bind(galleryItemList[position - 1] as RateHeaderItem, position - 1)
            }
            EMOJI_ITEM_TYPE -> {
                (holder as EmojiViewHolder).bind(galleryItemList[position - 1] as EmojiHeaderItem, position - 1)
            }
        }
    }

    fun isEveryItemSelected(): Boolean {
        // Counts image rows only, since header items can never be in stateMap.
        val size = galleryItemList.count { it is ImageItem }
        return stateMap.size == size
    }

    override fun getItemViewType(position: Int): Int {
        // The first row is always the premium header
        if (position == 0) return HEADER_TYPE
        // Uses the same getType as onBindViewHolder, so each cast there matches the holder created
        // for that type.
        return galleryItemList[position - 1].getType()
    }

    override fun getSelectedImages(): MutableList<ImageItem> {
        // Returns a new list, so callers can change it without touching stateMap; its order
        // follows HashMap iteration.
        return ArrayList(stateMap.values)
    }

    fun selectAll() {
        // Starts from empty so the map ends up holding exactly the images in the current list.
        stateMap.clear()
        for (item in galleryItemList) {
            if (item is ImageItem)
                stateMap[item.id] = item
        }
        refreshGalleryState()
        notifyDataSetChanged()
    }

    override fun deselectAll() {
        stateMap.clear()
        refreshGalleryState()
        notifyDataSetChanged()
    }

    override fun showAllCheckBoxes(isShow: Boolean) {
        // Calls that leave the state as it is do nothing and fire no listener callbacks.
        if (showEmptyCheckbox != isShow) {
            showEmptyCheckbox = isShow
            if (isShow) {
                notifyDataSetChanged()
            } else {
                // The flag is already false here, so the refreshGalleryState inside deselectAll
                // sees zero selected with checkboxes hidden and calls noMenu.
                deselectAll()
            }
        }
    }

    override fun isShowAllCheckBoxes(): Boolean {
        return showEmptyCheckbox
    }

    /**
     * Chooses the menu from the selection count: 0 gives beginMenu when checkboxes are shown and
     * noMenu otherwise, 1 gives addDelete, and more than 1 gives addChallenge. The title shows the
     * count, or the default title when the count is 0.
     */
    private fun refreshGalleryState() {
        val size = stateMap.size

        if (size > 0) {
            showEmptyCheckbox = true
        }

        when {
            size == 0 -> {
                if (showEmptyCheckbox)
                    checkListener.beginMenu()
                else
                    checkListener.noMenu()

            }
            size == 1 -> {
                checkListener.addDelete()
            }
            size > 1 -> {
                checkListener.addChallenge()
            }
        }

        titleListener?.apply {
            if (size > 0) setCountTitle(size.toString()) else setDefaultTitle()
        }
    }

    /**
     * Counts selected and total images over the list; for example, 3 of 10 images selected gives
     * the title "3/10".
     */
    private fun refreshTitle() {
        titleListener?.apply {
            var selectedSize = 0;
            var size = 0
            for(item in galleryItemList) {
                if (item is ImageItem) {
                    size++
                    if(stateMap.containsKey(item.id))
                        selectedSize++
                }
            }

            if (selectedSize > 0) setCountTitle("$selectedSize/$size") else setDefaultTitle()
        }
    }

    fun refresh() {
        // Rebinds only position 0, because the premium state affects nothing but the header.
        if (isPremium != !SharedPreferencesRepository(context).isShowAd()) {
            isPremium = !SharedPreferencesRepository(context).isShowAd()
            notifyItemChanged(0)
        }
    }

    override fun isHideMode(isHide: Boolean) {
        //not used
    }

    /**
     * Position 0 is the premium header, so list items sit one position later. The header and
     * positions past the list's end give an empty label.
     */
    override fun getSectionText(position: Int): CharSequence {
        // For example, position 1 reads list index 0; position equal to size + 1 is past the end
        // and gets an empty label.
        if (position == 0 || position > galleryItemList.size) return ""
        val item = galleryItemList[position - 1]

        return when (item) {
            is DateHeaderItem -> {
                item.getStringDate(context)
            }
            is ImageItem -> {
                // Date sorts label by date, and emoji sorts label by emoji. Every other sort
                // labels by rating.
                when (sort) {
                    SORT_BY_DATE_NEW_FIRST, SORT_BY_DATE_OLD_FIRST -> {
                        item.getStringDate(context)
                    }
                    SORT_BY_EMOJI_MAX, SORT_BY_EMOJI_MIN -> {
                        // emojiUnicode is a code point, and toChars makes a surrogate pair for
                        // values above the Basic Multilingual Plane.
                        String(Character.toChars(item.emojiUnicode))
                    }
                    else -> {
                        item.rating.toString()
                    }
                }
            }
            is RateHeaderItem -> {
                item.rate.toString()
            }
            is EmojiHeaderItem -> {
                String(Character.toChars(item.emojiCategory))
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Base holder for section headers. Its checkbox selects or clears every image between this
     * header and the next non-image item.
     */
    open inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val dateText = itemView.findViewById<View>(R.id.dateText) as TextView
        private val checkImage = itemView.findViewById<View>(R.id.headerCheckBoxImage) as ImageView
        /**
         * This is a list index, not an adapter position; -1 until bind is called.
         */
        private var myPosition: Int = -1

        fun bind(position: Int) {
            myPosition = position
            // The section checkbox appears only while at least one image anywhere is selected.
            if (stateMap.size > 0) {
                this.checkImage.visibility = View.VISIBLE
                if (isEveryItemChecked()) {
                    this.checkImage.setImageResource(R.drawable.ic_check)
                    this.checkImage.setColorFilter(Color.argb(255, 240, 157, 75))
                } else {
                    this.checkImage.setImageResource(R.drawable.ic_check_blank)
                    this.checkImage.setColorFilter(Color.argb(170, 0, 0, 0))
                }
            } else {
                this.checkImage.visibility = View.GONE
            }

            dateText.setOnClickListener(this)
            checkImage.setOnClickListener(this)

            // Measuring with 0 specs (unspecified) gives the row's natural height; only the first
            // header bound sets headerHeight.
            itemView.measure(0, 0)

            if (headerHeight < 0) headerHeight = itemView.measuredHeight

            // On first start the checkbox is hidden and both click listeners are removed,
            // overriding the setup above.
            if (SharedPreferencesRepository(context).isFirstStart()) {
                checkImage.visibility = View.GONE
                dateText.setOnClickListener(null)
                checkImage.setOnClickListener(null)
            }
        }

        override fun onClick(v: View?) {
            // A fully selected section is cleared, and any other section is fully selected.
            if (isEveryItemChecked()) {
                deselectEveryDateItem()
            } else {
                selectEveryDateItem()
            }
            // Runs after the select or clear so the listeners see the new count.
            refreshGalleryState()
        }

        private fun deselectEveryDateItem() {
            var i = myPosition
            // The pre-increment starts the scan just after the header. For example, with [Date, a,
            // b, Date, c] and myPosition 0, it visits a and b, then stops at index 3.
            while (galleryItemList.size > ++i) {
                if (galleryItemList[i] is ImageItem) {
                    val imageItem = galleryItemList[i] as ImageItem
                    stateMap.remove(imageItem.id)
                } else break
            }
            notifyDataSetChanged()
        }

        private fun selectEveryDateItem() {
            var i = myPosition
            // Same scan as deselect: it stops at the next header or the end of the list.
            while (galleryItemList.size > ++i) {
                if (galleryItemList[i] is ImageItem) {
                    val imageItem = galleryItemList[i] as ImageItem
                    stateMap[imageItem.id] = imageItem
                } else break
            }
            notifyDataSetChanged()
        }

        // Checks that every image up to the next header is selected
        private fun isEveryItemChecked(): Boolean {
            // A section with no images counts as fully checked.
            var i = myPosition + 1
            while (galleryItemList.size > i && galleryItemList[i] is ImageItem) {
                val imageItem = galleryItemList[i] as ImageItem
                if (stateMap[imageItem.id] == null) return false
                i++
            }
            return true
        }
    }

    inner class PremiumHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The safe calls below allow either header layout to lack this view, since findViewById
         * gives null then.
         */
        private val parentContainer = itemView.findViewById<LinearLayout>(R.id.parentContainer)

        fun bind() {
            // Clicks open the premium offer only while ads are shown.
            if (!SharedPreferencesRepository(context).isShowAd()) {
                parentContainer?.setOnClickListener(null)
            } else {
                parentContainer?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        imageListener.onPremiumClicked()
                    }
                })
            }
        }
    }

    inner class DateViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        private val dateText = itemView.findViewById<View>(R.id.dateText) as TextView

        fun bind(dateHeaderItem: DateHeaderItem, position: Int) {
            super.bind(position)
            dateText.text = dateHeaderItem.getStringDate(context)
        }
    }

    inner class RateViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        /**
         * Rating headers reuse the date_row layout, so the rating text goes into the dateText
         * view.
         */
        private val rateText = itemView.findViewById<View>(R.id.dateText) as TextView

        fun bind(rateHeaderItem: RateHeaderItem, position: Int) {
            super.bind(position)
            if (rateHeaderItem.isNotRated) {
                rateText.text = context.getText(R.string.not_rated)
            } else {
                rateText.text = rateHeaderItem.rate.toString()
            }
        }
    }

    inner class EmojiViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        private val emojiText = itemView.findViewById<View>(R.id.emojiText) as TextView
        private val rateText = itemView.findViewById<View>(R.id.dateText) as TextView

        fun bind(emojiHeaderItem: EmojiHeaderItem, position: Int) {
            super.bind(position)
            if (emojiHeaderItem.isNotRated) {
                emojiText.text = getEmojiByUnicode(emojiHeaderItem.emojiCategory)
                rateText.text = context.getText(R.string.not_rated)
            } else {
                emojiText.text = getEmojiByUnicode(emojiHeaderItem.emojiCategory)
                // toInt truncates, so for example 3.7 becomes 3 and shows category3.
                rateText.text = textByCategory(emojiHeaderItem.floatCategory.toInt())
            }
        }

        private fun getEmojiByUnicode(unicode: Int): String {
            return String(Character.toChars(unicode))
        }

        /**
         * Values 2 to 5 pick their own string, and any other value, such as 0, 1 or 6, falls back
         * to category1.
         */
        private fun textByCategory(category: Int): String {
            return when (category) {
                2 -> context.getString(R.string.category2)
                3 -> context.getString(R.string.category3)
                4 -> context.getString(R.string.category4)
                5 -> context.getString(R.string.category5)
                else -> context.getString(R.string.category1)
            }
        }
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        private val checkImage = itemView.findViewById<ImageView>(R.id.checkBoxImage)
        private val selectedFrame = itemView.findViewById<View>(R.id.selectedFrame)
        private val rippleView = itemView.findViewById<View>(R.id.rippleView)

        fun bind(imageItem: ImageItem) {
            if (itemView is SquareCardView) {
                // Each bind adds a one-shot listener that removes itself after the first layout
                // pass and stores the row height in imageHeight.
                itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        itemView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        imageHeight = itemView.measuredHeight
                    }
                })
            }

            rippleView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping opens the image only when nothing is selected and checkboxes are
                    // hidden; otherwise it toggles selection like a long press.
                    if (stateMap.size <= 0 && !showEmptyCheckbox) {
                        imageListener.onImageClicked(imageItem)
                    } else {
                        longClick(imageItem)
                    }
                }
            })

            rippleView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    longClick(imageItem)
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true
                }
            })

            // centerCrop fills the square cell and cuts off whatever does not fit.
            Glide.with(context)
                .load(imageItem.uri)
                .centerCrop()
                .into(imageView)

            // A missing map entry means the image is not selected.
            refreshCheckImageState(stateMap[imageItem.id] == null)
        }

        internal fun longClick(imageItem: ImageItem) {
            // This holds the state before the toggle, so passing it to refreshCheckImageState
            // below describes the new state: an image that was selected is now unselected.
            val imageItemSelected = stateMap[imageItem.id] != null
            if (imageItemSelected) {
                stateMap.remove(imageItem.id)
            } else {
                stateMap[imageItem.id] = imageItem
            }

            // Must run before refreshCheckImageState, because it may turn showEmptyCheckbox on,
            // and that decides whether the empty checkbox is visible.
            refreshGalleryState()
            refreshCheckImageState(imageItemSelected)
            // Redraws all rows so the section-header checkboxes and the other images follow the
            // new selection.
            notifyDataSetChanged()
        }

        private fun refreshCheckImageState(isNotSelected: Boolean) {
            if (isNotSelected) {
                selectedFrame.visibility = View.INVISIBLE
                checkImage.setImageResource(R.drawable.ic_check_blank)
                checkImage.setColorFilter(Color.argb(255, 255, 255, 255))
                // Unselected images show an empty white box only in checkbox mode; selected images
                // always show the orange check and the frame.
                if (showEmptyCheckbox) {
                    checkImage.visibility = View.VISIBLE
                } else {
                    checkImage.visibility = View.GONE
                }
            } else {
                selectedFrame.visibility = View.VISIBLE
                checkImage.setImageResource(R.drawable.ic_check)
                checkImage.setColorFilter(Color.argb(255, 240, 157, 75))
                checkImage.visibility = View.VISIBLE
            }
        }
    }
}
