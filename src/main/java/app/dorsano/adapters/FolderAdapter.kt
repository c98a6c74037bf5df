/*
 * Shows a list of folders below a header row, and lets the user either select whole folders or, in
 * hide mode, set whether a folder's images are hidden. The selection lives in stateMap, keyed by
 * folder name. Each tap or long press that changes it calls refreshGalleryState, which sends a
 * menu choice to checkListener and a count or default title to titleListener, and then every row
 * is redrawn. The GalleryAdapter methods let the screen read the selected images, clear the
 * selection, toggle checkbox display and switch hide mode. Folder positions are shifted by one
 * because the header takes position 0.
 */
package app.dorsano.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import app.dorsano.R
import app.dorsano.models.FolderItem
import app.dorsano.models.ImageItem
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.view.listeners.ICheckListener
import app.dorsano.view.listeners.IFolderListener
import app.dorsano.view.listeners.ITitleListener

import com.bumptech.glide.Glide

/**
 * getItemViewType returns this for every position except 0, and onCreateViewHolder inflates a
 * folder row for any type other than HEADER_TYPE.
 */
const val FOLDER_TYPE=3

class FolderAdapter(
    private val context: Context,
    private val folderList: List<FolderItem>,
    private val folderListener: IFolderListener,
) :
    RecyclerView.Adapter<ViewHolder>(), GalleryAdapter {
    /**
     * Optional; while null, refreshGalleryState skips the title update.
     */
    var titleListener: ITitleListener? = null
    var checkListener: ICheckListener? = null
    /**
     * Selected folders keyed by folderName, so two folders with the same name share one entry and
     * both show as selected on bind.
     */
    private val stateMap = HashMap<String, FolderItem>()
    /**
     * refreshGalleryState sets this to true once any selected folder has a positive itemsCount;
     * within this class only showAllCheckBoxes(false) sets it back to false.
     */
    var showEmptyCheckbox = false
    /**
     * While true, taps on a row change image hiding instead of selection, and refreshGalleryState
     * only sets the hide title.
     */
    var isHideMode = false
    /**
     * Read once at construction to choose the header layout, while HeaderViewHolder.bind reads the
     * preference again on each bind for its click handling.
     */
    var isPremium = !SharedPreferencesRepository(context).isShowAd()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A new adapter reports its selection, so the menu and title leave a selection it lacks.
        refreshGalleryState()
        return when (viewType) {
            HEADER_TYPE -> {
                val view = when {
                    isPremium -> LayoutInflater.from(context).inflate(R.layout.header_layout, parent, false)
                    else -> LayoutInflater.from(context).inflate(R.layout.premium_header_layout, parent, false)
                }

                HeaderViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.folder_row, parent, false)
                FolderViewHolder(view)
            }

        }
    }

    // One extra row for the header at position 0
    override fun getItemCount(): Int {
        return this.folderList.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position 0 is always the header, and folder rows read folderList[position - 1]; for
        // example, adapter position 3 shows the third folder. The unshifted position is passed on
        // for notifyItemChanged.
        if (position == 0) {
            (holder as HeaderViewHolder).bind()
        } else {
            (holder as FolderViewHolder).bind(folderList[position - 1],position)

        }
    }

    /**
     * Joins the images of every selected folder; the order follows HashMap iteration, not screen
     * order, and an empty selection gives an empty list.
     */
    override fun getSelectedImages(): MutableList<ImageItem> {
        val list = mutableListOf<ImageItem>()
        for ((_, folderItem) in stateMap) {
            list.addAll(folderItem.imageItems)
        }
        return list
    }

    /**
     * Clears the selection, reports the empty state, then rebinds every row so that all checkmarks
     * disappear; showEmptyCheckbox keeps its value.
     */
    override fun deselectAll() {
        stateMap.clear()
        refreshGalleryState()
        this.notifyDataSetChanged()
    }

    /**
     * Does nothing when the value is unchanged. Hiding the checkboxes sets the flag to false
     * first, so deselectAll's refresh sees a count of 0 with no checkboxes and calls noMenu.
     */
    override fun showAllCheckBoxes(isShow: Boolean) {
        if (this.showEmptyCheckbox != isShow) {
            this.showEmptyCheckbox = isShow
            if (isShow) {
                this.refreshGalleryState()
                this.notifyDataSetChanged()

            } else {
                this.deselectAll()
            }
        }
    }

    override fun isShowAllCheckBoxes(): Boolean {
        return this.showEmptyCheckbox
    }

    /**
     * Reports and redraws even when the mode is unchanged, because each row's click handlers are
     * set again on bind.
     */
    override fun isHideMode(isHide: Boolean) {
        isHideMode = isHide
        this.refreshGalleryState()
        this.notifyDataSetChanged()
    }

    /**
     * Outside hide mode, picks the menu from the summed itemsCount of the selected folders: 0
     * gives beginMenu while checkboxes show and noMenu otherwise, 1 gives addDelete, and more
     * gives addChallenge. For example, itemsCount values 1 and 2 add up to 3, which gives
     * addChallenge.
     */
    private fun refreshGalleryState() {
        if (!isHideMode) {
            var size = 0

            for ((_, folderItem) in stateMap) {
                size += folderItem.itemsCount
            }
            // A positive count turns checkboxes on, so the first long press on a folder enters
            // selection mode.
            if (size > 0) {
                this.showEmptyCheckbox = true
            }
            // The menu follows the number of selected images, as in DateRateAdapter.
            when {
                size == 0 -> if (showEmptyCheckbox) checkListener?.beginMenu() else checkListener?.noMenu()
                size == 1 -> checkListener?.addDelete()
                else -> checkListener?.addChallenge()
            }
            // The title counts imageItems.size, while the menu uses itemsCount; with no selected
            // folder the title falls back to the default.
            if (this.titleListener != null) {
                if (stateMap.size > 0) {
                    var count = 0

                    for (item in ArrayList(stateMap.values)) {
                        count += item.imageItems.size
                    }
                    this.titleListener!!.setCountTitle(count.toString())
                } else {
                    this.titleListener!!.setDefaultTitle()
                }
            }
        } else {
            // In hide mode the menu is left as it was and only the hide title is set.
            titleListener?.setHideTitle()
        }

    }

    /**
     * Only position 0 is the header; every other position is a folder row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                HEADER_TYPE
            }

            else -> {
                FOLDER_TYPE
            }
        }
    }

    /**
     * Rows are recycled, so each bind sets the click handlers, checkbox, overlay and eye again and
     * no state carries over from the folder shown before.
     */
    inner class FolderViewHolder(itemView: View) : ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val checkImage: ImageView = itemView.findViewById(R.id.checkFolderImage)
        private val eye: ImageView = itemView.findViewById(R.id.eyeFolderImage)
        private val folderName: TextView = itemView.findViewById(R.id.folderName)
        private val disableLayout: View = itemView.findViewById(R.id.disableLayout)
        private val rippleView: View = itemView.findViewById(R.id.rippleView)

        fun bind(folderItem: FolderItem, position: Int) {
            Glide.with(context).load(folderItem.folderCoverUri).centerCrop().into(imageView)
            this.folderName.text = folderItem.folderName
            // The isAll folder can never be selected: its long press returns false, so the event
            // is not consumed, and its tap is ignored while checkboxes show.
            if (!folderItem.isAll) {
                this.rippleView.setOnClickListener {
                    // Once anything is selected or checkboxes show, a tap toggles selection
                    // instead of opening the folder.
                    if (stateMap.size > 0 || showEmptyCheckbox) {
                        longClick(folderItem)
                    } else {
                        folderListener.onFolderClicked(folderItem)
                    }
                }
                this.rippleView.setOnLongClickListener {
                    longClick(folderItem)
                    true
                }
                // Passes true when the folder has no entry in stateMap.
                refreshCheckImageState(stateMap[folderItem.folderName] == null)
            } else {
                this.rippleView.setOnClickListener {
                    if (!showEmptyCheckbox) {
                        folderListener.onFolderClicked(folderItem)
                    }
                }
                this.rippleView.setOnLongClickListener {

                    return@setOnLongClickListener false
                }
                checkImage.visibility=View.INVISIBLE
                val background = context.resources.getDrawable(R.drawable.name_background, null)
                this.folderName.background = background
            }
            // Overlay order: in selection mode the isAll folder is dimmed; otherwise a selected
            // folder gets the selected frame and an unselected one gets no overlay.
            if (showEmptyCheckbox  && folderItem.isAll) {

                disableLayout.visibility = View.VISIBLE
                disableLayout.setBackgroundColor(context.getColor(R.color.white_semitransparent))
            }
            else if(stateMap[folderItem.folderName] == null){
                disableLayout.visibility = View.GONE


            } else {
                disableLayout.visibility = View.VISIBLE
                disableLayout.setBackgroundResource(R.drawable.selected_frame)
            }


            // Runs last so that, in hide mode, its handlers and overlay replace those set above.
            bindHideMode(folderItem,position)

        }
        private fun bindHideMode(folderItem: FolderItem
        ,position: Int
        ) {
            if (isHideMode) {
                if (!folderItem.isAll) {
                    eye.visibility = View.VISIBLE
                    if (folderItem.isHide) {

                        eye.setImageDrawable(context.getDrawable(R.drawable.ic_eye_off))
                        disableLayout.visibility = View.VISIBLE
                        disableLayout.setBackgroundColor(context.getColor(R.color.folder_default_background))

                    } else {
                        disableLayout.visibility = View.GONE
                        eye.setImageDrawable(context.getDrawable(R.drawable.ic_eye_on))

                    }
                    // A tap flips isHide on every image of the folder and rebinds only this row;
                    // position is the adapter position given at bind, so it already counts the
                    // header.
                    rippleView.setOnClickListener {
                        if (folderItem.isHide) {
                            folderItem.imageItems.forEach {
                                it.isHide=false
                            }

                        } else {
                            folderItem.imageItems.forEach {
                                it.isHide=true
                            }

                        }
                        this@FolderAdapter.notifyItemChanged(position)

                    }
                    rippleView.setOnLongClickListener {

                        return@setOnLongClickListener false
                    }
                } else {
                    // The isAll folder gets handlers that do nothing and a dimmed overlay, so it
                    // cannot be toggled in hide mode.
                    rippleView.setOnLongClickListener {
                        return@setOnLongClickListener false
                    }
                    rippleView.setOnClickListener {
                    }
                    eye.visibility = View.GONE
                    disableLayout.visibility = View.VISIBLE
                    disableLayout.setBackgroundColor( context.getColor(R.color.white_semitransparent))

                }
            } else {
                // Outside hide mode only the eye is hidden, and the selection state set by bind
                // stays.
                eye.visibility = View.GONE
            }

        }

        /**
         * Toggles this folder in stateMap, updates its checkmark at once, reports the new state,
         * then rebinds every row, because the first selection can turn checkboxes on for all of
         * them.
         */
        fun longClick(folderItem: FolderItem
        ) {
            val checked = this@FolderAdapter.stateMap[folderItem.folderName] != null

            if (checked) {
                this@FolderAdapter.stateMap.remove(folderItem.folderName)
            } else {
                this@FolderAdapter.stateMap[folderItem.folderName] = folderItem
            }

            // checked is the state before the toggle, which equals isNotSelected after it:
            // removing a selected folder passes true.
            refreshCheckImageState(checked)
            this@FolderAdapter.refreshGalleryState()
            this@FolderAdapter.notifyDataSetChanged()
        }
        /**
         * Unselected shows a blank checkbox tinted white, visible only in selection mode; selected
         * shows a filled check with a fixed opaque tint, always visible, over the selected name
         * background.
         */
        private fun refreshCheckImageState(isNotSelected: Boolean) {
            if (isNotSelected) {
                val background = this@FolderAdapter.context.resources.getDrawable(R.drawable.name_background, null)
                this.folderName.background = background
                this.checkImage.setImageResource(R.drawable.ic_check_blank)
                this.checkImage.setColorFilter(Color.argb(255, 255, 255, 255))

                if (this@FolderAdapter.showEmptyCheckbox) {
                    this.checkImage.visibility=View.VISIBLE
                } else {
                    this.checkImage.visibility=View.GONE
                }

            } else {
                val background = this@FolderAdapter.context.resources.getDrawable(R.drawable.name_background_selected, null)
                this.folderName.background=background

                this.checkImage.setImageResource(R.drawable.ic_check)
                this.checkImage.setColorFilter(Color.argb(255, 240, 157, 75))
                this.checkImage.visibility=View.VISIBLE
            }
        }    }

    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * Nullable because findViewById returns null when the inflated header layout lacks this
         * view, in which case the ?. calls below do nothing.
         */
        private val parentContainer: LinearLayout? = itemView.findViewById(R.id.parentContainer)

        fun bind() {

            // Reads the preference on each bind, so the result can differ from the isPremium value
            // that chose the layout; without ads the listener is cleared so that a rebound header
            // does nothing on tap.
            if (!SharedPreferencesRepository(context).isShowAd()) {
                parentContainer?.setOnClickListener(null)
            } else {
                parentContainer?.setOnClickListener {
                    folderListener.onPremiumClicked()
                }
            }
        }
    }
}
