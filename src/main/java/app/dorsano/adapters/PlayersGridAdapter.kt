/*
 * Feeds a RecyclerView a header row followed by one row per player: the first player is shown full
 * width at its image's own aspect ratio, and the rest as cropped tiles with a star count. Adapter
 * position 0 is the header, and position n maps to playerList[n - 1]. Selected images are kept in
 * stateMap, keyed by image id. showEmptyCheckbox switches taps from opening an item to toggling
 * its selection, and each change is reported to listener and, per star rating group, to
 * playerSelectedListener. Whole star groups can also be selected or cleared through the
 * IChipsPlayerAdapterListener methods.
 */
package app.dorsano.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.R
import app.dorsano.models.ImageItem
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.utils.ScoreConverter
import app.dorsano.view.custom_views.RatingBar
import app.dorsano.view.custom_views.action_for_view.IChipsPlayerAdapterListener
import app.dorsano.view.custom_views.action_for_view.IPlayerSelectedListener
import app.dorsano.view.listeners.IPlayerAdapterListener
import app.dorsano.voting.tournament.Player
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

/**
 * Player row view types; the header uses HEADER_TYPE, so these must stay distinct from it.
 */
const val WINNER_TYPE = 0
const val OTHER_TYPE = 1

class PlayersGridAdapter constructor(
    val winnerRating: Float,
    val context: Context,
    private val playerList: List<Player>,
    val listener: IPlayerAdapterListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), IChipsPlayerAdapterListener {
    /**
     * Premium users are those for whom the preferences say no ads are shown; this picks the header
     * layout and whether the header is clickable.
     */
    var isPremium: Boolean

    /**
     * Must be set before any selection happens, because the selection paths dereference it with !!
     * and would throw if it were still null.
     */
    var playerSelectedListener: IPlayerSelectedListener? = null

    /**
     * Selection mode flag; a full rebind is needed because every row's checkbox visibility and
     * click behaviour depend on it.
     */
    var showEmptyCheckbox: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Selected images keyed by ImageItem.id, so selecting the same image twice keeps one entry; a
     * missing key means not selected.
     */
    val stateMap = HashMap<String, ImageItem>()

    init {
        isPremium = !SharedPreferencesRepository(context).isShowAd()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // The winner layout is a separate XML because its height is set per image in
        // onBindViewHolder rather than being square.
        return if (viewType == WINNER_TYPE) {
            view = LayoutInflater.from(context).inflate(R.layout.player_row, parent, false)
            PlayerViewHolder(view)
        } else if (viewType == HEADER_TYPE) {
            // Header row
            view = if (isPremium) {
                LayoutInflater.from(context).inflate(R.layout.header_layout, parent, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.premium_header_layout, parent, false)
            }
            HeaderViewHolder(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.square_player_row, parent, false)
            PlayerViewHolder(view)
        }
    }

    fun refresh() {
        // Only the header depends on isPremium, so only position 0 is rebound, and only when the
        // stored preference actually changed.
        if (isPremium != !SharedPreferencesRepository(context).isShowAd()) {
            isPremium = !SharedPreferencesRepository(context).isShowAd()
            notifyItemChanged(0)
        }
    }

    /**
     * One extra row for the header at position 0; an empty playerList still shows the header.
     */
    override fun getItemCount(): Int = playerList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 must match HEADER_TYPE in getItemViewType, or the cast to HeaderViewHolder
        // fails.
        if (position == 0) {
            (holder as HeaderViewHolder).bind()
        } else if (position == 1) {
            // The winner row height comes from the image aspect ratio; a width of 1080 and a ratio
            // of 1.5 give a height of 720. An unknown ratio (0) gives a square row.
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            // The context must be an Activity for the display lookup above; the screen width
            // becomes the row width.
            val aspectRatio = imageAspectRatio(playerList[position - 1])
            with((holder as PlayerViewHolder).imageView.layoutParams) {
                this.width = width
                this.height = if (aspectRatio > 0) (width / aspectRatio).toInt() else width
            }
            holder.bind(playerList[position - 1], position)
        } else {
            (holder as PlayerViewHolder).bind(playerList[position - 1], position)
        }
    }

    /**
     * Returns the displayed width divided by height. A 4000x3000 file tagged ROTATE_90 gives 0.75.
     * Returns 0 when opening the stream throws IOException or the file can't be decoded.
     */
    private fun imageAspectRatio(player: Player): Float {
        try {
            context.contentResolver.openInputStream(player.imageItem.uri).use { input ->
                val ei = ExifInterface(input!!)
                val orientation = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                var width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                var height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                val orientationInDegrees = exifToDegrees(orientation)

                // EXIF size tags are often missing, so the whole file is decoded as a fallback
                // just to read its dimensions.
                if (width == 0 || height == 0) {
                    val path = player.imageItem.path
                    var bmp: Bitmap? = null
                    try {
                        bmp = BitmapFactory.decodeFile(path)
                    } catch (e: OutOfMemoryError) {
                        // Retry with a downsampled decode
                        try {
                            val bounds = BitmapFactory.Options()
                            // Halving the sample size halves both sides, so the ratio stays about
                            // the same while using a quarter of the memory.
                            bounds.inSampleSize = 2
                            bmp = BitmapFactory.decodeFile(path, bounds)
                        } catch (ex: Exception) {
                            bmp = null
                        }
                    }
                    // If neither decode produced a bitmap, 0 is returned, which the caller treats
                    // as a square row.
                    width = bmp?.width ?: return 0f
                    height = bmp.height
                }

                var w = width.toFloat()
                var h = height.toFloat()

                // For quarter turns the stored width and height swap roles, so 4000x3000 at 90
                // degrees yields 3000/4000 = 0.75.
                if (orientationInDegrees == 90 || orientationInDegrees == 270) {
                    w = height.toFloat()
                    h = width.toFloat()
                }

                return w / h
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return 0f
        }
    }

    /**
     * Each field is looked up once per inflated view; the same holder is rebound to different
     * players as rows recycle.
     */
    inner class PlayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<AppCompatImageView>(R.id.playerImage)!!
        private val checkImage = itemView.findViewById<ImageView>(R.id.checkBoxImage)
        private val selectedFrame = itemView.findViewById<View>(R.id.selectedFrame)
        private val rippleView = itemView.findViewById<View>(R.id.rippleView)
        private val ratingBar = itemView.findViewById<RatingBar>(R.id.ratingBar)

        fun bind(player: Player, position: Int) {
            val imageItem = player.imageItem
            // The winner keeps its full uncropped image, since its row already has the image's
            // ratio; tiles are center-cropped to fill the square.
            if (position == 1) {
                Glide.with(context)
                    .load(imageItem.uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView)
            } else {
                Glide.with(context)
                    .load(imageItem.uri)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageView)
            }

            // Stars are computed relative to winnerRating and truncated to an int for display.
            val rate = ScoreConverter(winnerRating).scoreToStars(player.scope.toFloat())
            ratingBar.numStars = rate.toInt()


            // Checked state is read from stateMap on every bind, so a recycled view never keeps
            // another player's check mark.
            refreshCheckImageState(stateMap[imageItem.id] == null)

            rippleView.setOnClickListener {
                // In selection mode a tap toggles membership. When the toggle completes or empties
                // this player's whole star group, playerSelectedListener is told so group controls
                // can follow.
                if (showEmptyCheckbox) {
                    val rate = ScoreConverter(winnerRating).scoreToStars(player.scope.toFloat())
                    if (stateMap[imageItem.id] != null) {
                        stateMap.remove(imageItem.id)
                        if (isDeselectedAllSameRateItems(rate)) {
                            playerSelectedListener!!.deselectedAll(rate.toInt())
                        }
                    } else {
                        stateMap[imageItem.id] = imageItem
                        if (isSelectedAllSameRateItems(rate)) {
                            playerSelectedListener!!.selectedAll(rate.toInt())
                        }
                    }
                    // The position captured at bind time is rebound so the check mark reflects the
                    // new stateMap entry.
                    notifyItemChanged(position)
                } else {
                    listener.openItem(imageItem)
                }
                // Runs after both branches, so a plain open tap also reports the current selected
                // count.
                listener.selectedCount(stateMap.size)

            }
            rippleView.setOnLongClickListener {

                // A long press outside selection mode starts selection with this item already
                // chosen; returning true consumes the event, while false in selection mode lets it
                // pass.
                if (!showEmptyCheckbox) {
                    listener.setSelectState()
                    val rate = ScoreConverter(winnerRating).scoreToStars(player.scope.toFloat())
                    stateMap[imageItem.id] = imageItem
                    if (isSelectedAllSameRateItems(rate)) {
                        playerSelectedListener!!.selectedAll(rate.toInt())
                    }
                    stateMap[imageItem.id] = imageItem
                    listener.selectedCount(stateMap.size)

                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
        }

        /**
         * True when every player with exactly this star value is selected. The clicked player's
         * own group is never empty, so this is not vacuously true after a tap.
         */
        internal fun isSelectedAllSameRateItems(rate: Float): Boolean {
            playerList.forEach {
                if (rate == ScoreConverter(winnerRating).scoreToStars(it.scope.toFloat())) {
                    if (stateMap[it.imageItem.id] == null) return false
                }
            }
            return true
        }

        /**
         * Mirror of the above: true when no player with this star value remains in stateMap.
         */
        internal fun isDeselectedAllSameRateItems(rate: Float): Boolean {
            playerList.forEach {
                if (rate == ScoreConverter(winnerRating).scoreToStars(it.scope.toFloat())) {
                    if (stateMap[it.imageItem.id] != null) return false
                }
            }
            return true
        }

        /**
         * The last block overrides the first: outside selection mode both the frame and the check
         * mark are hidden even for selected items.
         */
        private fun refreshCheckImageState(isNotSelected: Boolean) {
            if (isNotSelected) {
                selectedFrame.visibility = View.INVISIBLE
                checkImage.setImageResource(R.drawable.ic_check_blank)
                checkImage.setColorFilter(Color.argb(255, 255, 255, 255))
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
            if (showEmptyCheckbox) {
                checkImage.visibility = View.VISIBLE
            } else {
                selectedFrame.visibility = View.INVISIBLE
                checkImage.visibility = View.GONE
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because the two header layouts may not both contain this container; bind then
         * does nothing.
         */
        private val parentContainer: LinearLayout? = itemView.findViewById(R.id.parentContainer)

        fun bind() {
            // Clearing the listener matters because header views are recycled and may have been
            // bound while not premium.
            if (isPremium) {
                parentContainer?.setOnClickListener(null)
            } else {
                parentContainer?.setOnClickListener {
                    listener.onPremiumClicked()
                }
            }
        }
    }

    /**
     * A snapshot copy so later selection changes don't alter the returned list; the order follows
     * the HashMap, not playerList.
     */
    fun getSelectedImages(): List<ImageItem> {
        return ArrayList(stateMap.values)
    }

    /**
     * Adds every player whose truncated star value equals numStars; items already selected are
     * left as they are.
     */
    override fun selectAll(numStars: Int) {
        playerList.forEach {
            val rate = ScoreConverter(winnerRating).scoreToStars(it.scope.toFloat())
            // Compares rate.toInt() with numStars, while the tap path compares raw float star
            // values.
            if (rate.toInt() == numStars && stateMap[it.imageItem.id] == null) {
                stateMap[it.imageItem.id] = it.imageItem
            }
        }
        playerSelectedListener!!.selectedAll(numStars)
        listener.selectedCount(stateMap.size)
        notifyDataSetChanged()
    }

    /**
     * Clears every selection without notifying playerSelectedListener or reporting a count;
     * callers must update those themselves.
     */
    fun deselectAll() {
        stateMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Removes only the players in the given star group; selections in other groups stay.
     */
    override fun deselectAll(numStars: Int) {
        playerList.forEach {
            val rate = ScoreConverter(winnerRating).scoreToStars(it.scope.toFloat())
            if (rate.toInt() == numStars && stateMap[it.imageItem.id] != null) {
                stateMap.remove(it.imageItem.id)
            }
        }
        playerSelectedListener!!.deselectedAll(numStars)
        listener.selectedCount(stateMap.size)
        notifyDataSetChanged()
    }

    /**
     * The [ExifInterface] orientations translate into the given amount of
     * degrees, so get that translation.
     *
     * @param exifOrientation an orientation as defined in [ExifInterface]
     * @return the number of degrees rotation specified by that `exifOrientation`
     */

    private fun exifToDegrees(exifOrientation: Int): Int {
        // ORIENTATION_NORMAL, flips and unknown values all give 0, so only pure rotations swap
        // width and height.
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Must agree with onBindViewHolder, which assumes the same 0/1/other split when casting
     * holders.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> HEADER_TYPE
            1 -> WINNER_TYPE
            else -> OTHER_TYPE
        }
    }
}
