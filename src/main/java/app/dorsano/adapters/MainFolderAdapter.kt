/*
 * Backs a RecyclerView of folder cards, each showing a cover image loaded with Glide and the
 * folder name, and tracks which folders the user has picked. Picks live in stateMap, keyed by
 * folder name. Taps add or remove entries there, and getSelectedImages joins the images of every
 * picked folder. Each change to the picks, to checkbox mode or to hide mode runs
 * refreshGalleryState to update the title through titleListener, then rebinds all rows. In hide
 * mode, tapping a folder other than the isAll one flips the isHide flag of its images instead of
 * picking or opening it.
 */
package app.dorsano.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.dorsano.R
import app.dorsano.models.FolderItem
import app.dorsano.models.ImageItem
import app.dorsano.view.listeners.IFolderListener
import app.dorsano.view.listeners.ITitleListener

import com.bumptech.glide.Glide

class MainFolderAdapter(
    private val context: Context,
    private val folderList: List<FolderItem>,
    private val folderListener: IFolderListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GalleryAdapter {


    /**
     * When true, taps on non-isAll folders toggle their pick instead of opening them, and row 0 is
     * dimmed; refreshGalleryState also turns it on once the picked folders hold items.
     */
    var showEmptyCheckbox = false
    var titleListener: ITitleListener? = null
    /**
     * Keyed by folderName, so two folders with the same name share one entry and one pick.
     */
    private val stateMap = hashMapOf<String, FolderItem>()
    var isHideMode: Boolean = false


    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val folderName: TextView = itemView.findViewById(R.id.folderName)
        private val disableLayout: View = itemView.findViewById(R.id.disableLayout)
        private val rippleView: View = itemView.findViewById(R.id.rippleView)

        fun bind(folderItem: FolderItem, position: Int) {

            //other items keep the quarter left margin, also when their row was the first or last
            (itemView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(context.resources.getDimension(R.dimen.quater_main_margin).toInt(), 0, 0, 0)

            //first item gets a left margin
            if (position == 0) {
                val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(context.resources.getDimension(R.dimen.main_margin).toInt(), 0, 0, 0)
                itemView.requestLayout()
            }

            //last item gets a quarter left margin and a right margin
            if (position == itemCount - 1) {
                val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(context.resources.getDimension(R.dimen.quater_main_margin).toInt(), 0, context.resources.getDimension(R.dimen.main_margin).toInt(), 0)
                itemView.requestLayout()
            }

            Glide.with(context).load(folderItem.folderCoverUri).centerCrop().into(imageView)
            folderName.text = folderItem.folderName


            if (!folderItem.isAll) {

                rippleView.setOnClickListener {
                    // Once any folder is picked, or checkbox mode is on, a tap toggles the pick
                    // rather than opening the folder.
                    if (stateMap.size > 0 || showEmptyCheckbox) {
                        longClick(folderItem)
                    } else {
                        folderListener.onFolderClicked(folderItem)
                    }
                }

                // Passes true when the folder is absent from stateMap, which gives the plain name
                // background.
                refreshCheckImageState(stateMap[folderItem.folderName] == null)
            } else {
                rippleView.setOnClickListener {
                    if (!showEmptyCheckbox) {
                        folderListener.onFolderClicked(folderItem)
                    }
                }
                // Returning false leaves the long click unconsumed, so the isAll card never starts
                // a selection.
                rippleView.setOnLongClickListener { false }

                val drawable = context.resources.getDrawable(R.drawable.name_background, null)
                folderName.background = drawable
            }


            // In checkbox mode row 0 gets a translucent white overlay, and otherwise the overlay
            // shows the selected frame only for picked folders.
            if (showEmptyCheckbox && position == 0) {
                disableLayout.visibility = View.VISIBLE
                disableLayout.setBackgroundColor(context.getColor(R.color.white_semitransparent))
            } else  if (stateMap[folderItem.folderName] == null) {
                disableLayout.visibility = View.GONE
            } else {
                disableLayout.visibility = View.VISIBLE
                disableLayout.setBackgroundResource(R.drawable.selected_frame)
            }


            // Runs last, so in hide mode its click listeners replace the ones set above.
            bindHideMode(folderItem, position)
        }

        private fun bindHideMode(folderItem: FolderItem, position: Int) {
            if (isHideMode) {
                if (!folderItem.isAll) {

                    rippleView.setOnClickListener {
                        // All images get the opposite of the folder's isHide, and
                        // notifyItemChanged then rebinds only this row.
                        if (folderItem.isHide) {
                            folderItem.imageItems.forEach { image ->
                                image.isHide = false
                            }
                        } else {
                            folderItem.imageItems.forEach { image ->
                                image.isHide = true
                            }
                        }
                        notifyItemChanged(position)
                    }
                    rippleView.setOnLongClickListener { false }

                } else {
                    rippleView.setOnLongClickListener { false }
                    rippleView.setOnClickListener { }
                    disableLayout.visibility = View.VISIBLE
                    disableLayout.setBackgroundColor(context.getColor(R.color.white_semitransparent))
                }
            }

        }

        /**
         * Toggles the folder's pick and then rebinds every row, because the number of picks
         * changes how each row reacts to taps.
         */
        fun longClick(folderItem: FolderItem) {
            val checked = stateMap[folderItem.folderName] != null

            if (checked) {
                stateMap.remove(folderItem.folderName)
            } else {
                stateMap.put(folderItem.folderName, folderItem)
            }

            // checked holds the state before the toggle, so passing it as isNotSelected shows the
            // new state: a folder that was picked (true) gets the plain background back.
            refreshCheckImageState(checked)
            refreshGalleryState()

            notifyDataSetChanged()
        }

        private fun refreshCheckImageState(isNotSelected: Boolean) {
            if (isNotSelected) {
                val drawable = context.resources.getDrawable(R.drawable.name_background, null)
                folderName.background = drawable
            } else {
                val drawable = context.resources.getDrawable(R.drawable.name_background_selected, null)
                folderName.background = drawable
            }
        }

    }

    override fun getItemCount(): Int {
        return folderList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.main_folder_row, parent, false)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as FolderViewHolder
        viewHolder.bind(folderList[position], position)
    }

    /**
     * Images come in the HashMap's iteration order, not in folderList order.
     */
    override fun getSelectedImages(): MutableList<ImageItem> {
        val list = mutableListOf<ImageItem>()
        stateMap.entries.forEach { folder ->
            list.addAll(folder.value.imageItems)
        }
        return list
    }

    override fun deselectAll() {
        stateMap.clear()
        refreshGalleryState()
        notifyDataSetChanged()
    }

    override fun showAllCheckBoxes(isShow: Boolean) {
        if (showEmptyCheckbox != isShow) {
            showEmptyCheckbox = isShow
            if (isShow) {
                refreshGalleryState()
                notifyDataSetChanged()
            } else {
                // Leaving checkbox mode drops every pick, and with stateMap empty
                // refreshGalleryState leaves showEmptyCheckbox false.
                deselectAll()
            }
        }
    }

    override fun isShowAllCheckBoxes(): Boolean {
        return showEmptyCheckbox
    }

    override fun isHideMode(isHide: Boolean) {
        this.isHideMode = isHide
        refreshGalleryState()
        notifyDataSetChanged()
    }


    private fun refreshGalleryState() {
        if (!isHideMode) {
            // The sum of itemsCount decides whether checkbox mode turns on, while the title below
            // counts imageItems. For example, picked folders holding 3 and 5 images give the title
            // "8".
            if (stateMap.entries.sumOf { it.value.itemsCount } > 0) {
                showEmptyCheckbox = true
            }
            if (titleListener != null) {
                if (stateMap.size > 0) {
                    val size = ArrayList(stateMap.values).sumOf { it.imageItems.size }
                    titleListener!!.setCountTitle(size.toString())
                } else {
                    titleListener!!.setDefaultTitle()
                }
            }
        } else {
            // Uses !!, so titleListener must be set before hide mode is switched on.
            titleListener!!.setHideTitle()
        }

    }

}
