/*
 * Backs a RecyclerView of FileItem rows for a file picker, with checkboxes for multi-select and
 * radio buttons for single choice. The adapter owns the displayed list and a set of selected
 * items. onItemChecked, selectAll and deselectAll keep that set in step with each item's
 * isSelected flag and report its size to the registered SelectionListener. Selection changes go
 * out as notifyItemChanged with a Boolean payload, so the payload overload of onBindViewHolder
 * only flips the row's control instead of rebinding it. Row layout and which control is shown are
 * read from FilePickerConfigHolder's config.
 */
package app.filepicker

import model.FileItem
import config.FilePickerConfigHolder
import thumbnail.ThumbnailLoader
import icon.ImageIcon
import icon.VideoIcon
import listener.SelectionListener
import listener.SelectionListenerBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import me.rosuh.filepicker.FilePickerActivity
import me.rosuh.filepicker.R

class FileAdapter(private val context: FilePickerActivity, private var multiSelect: Boolean) : ItemAdapter() {

    private val fileList: ArrayList<FileItem> = ArrayList(10)
    /**
     * Index of the row chosen by selectSingle, or -1 when nothing is chosen.
     */
    private var selectedPosition: Int = -1
    private var recyclerView: RecyclerView? = null

    /**
     * Marks unselected rows as selected in list order until the selected set reaches
     * config.maxCount, then returns from the whole function. Example: with maxCount 3, five
     * unselected files and no prior selection, rows 0 to 2 are selected and rows 3 and 4 are left
     * alone. Directories are skipped when only files may be picked, and the listener fires once
     * per newly selected row.
     */
    fun selectAll() {
        val fileConfig = FilePickerConfigHolder.instance.config
        fileList.forEachIndexed { i, f ->
            // reach the limit
            if (selectedItems.size >= fileConfig.maxCount) {
                return
            }
            if (fileConfig.isOnlyFiles && f.isDirectory) {
                return@forEachIndexed
            }
            if (!f.isSelected) {
                f.isSelected = true
                selectedItems.add(f)
                listener?.onSelectionChanged(getSelectedCount())
                notifyItemChanged(i, true)
            }
        }
    }

    /**
     * Mirrors selectAll without a limit; directories are left untouched when only files may be
     * picked.
     */
    fun deselectAll() {
        val fileConfig = FilePickerConfigHolder.instance.config
        fileList.forEachIndexed { i, f ->
            if (fileConfig.isOnlyFiles && f.isDirectory) {
                return@forEachIndexed
            }
            if (f.isSelected) {
                f.isSelected = false
                selectedItems.remove(f)
                listener?.onSelectionChanged(getSelectedCount())
                notifyItemChanged(i, false)
            }
        }
    }

    fun getSelectedCount(): Int {
        return selectedItems.size
    }

    fun getFileList() = fileList

    override fun getItem(position: Int): FileItem? {
        if (position !in fileList.indices || getItemViewType(position) != 10001) return null
        return fileList[position]
    }

    /**
     * Only flips the item's flag and redraws the row. selectedItems changes only if the payload
     * bind changes the control's checked state and so fires its change listener.
     */
    fun selectItem(position: Int) {
        getItem(position)?.let { fileItem ->
            fileItem.isSelected = true
            notifyItemChanged(position, true)
        }
    }

    fun deselectItem(position: Int) {
        getItem(position)?.let { fileItem ->
            fileItem.isSelected = false
            notifyItemChanged(position, false)
        }
    }

    fun clearSelection() {
        selectedItems.clear()
    }

    /**
     * A null list leaves the current contents in place; any other list replaces them and rebinds
     * every row.
     */
    fun setFileList(list: List<FileItem>?) {
        if (list == null) return
        fileList.clear()
        fileList.addAll(list)
        notifyDataSetChanged()
    }

    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    /**
     * Toggles single-choice selection. Example: with nothing chosen, tapping row 3 selects it;
     * tapping 3 again clears it and resets to -1; tapping 5 while 3 is chosen clears 3 and then
     * selects 5. Only item flags change here, not the selected set.
     */
    fun selectSingle(position: Int) {
        when (selectedPosition) {
            -1 -> {
                getItem(position)?.let { fileItem ->
                    fileItem.isSelected = true
                    notifyItemChanged(position, true)
                }
                selectedPosition = position
            }
            position -> {
                getItem(selectedPosition)?.let { fileItem ->
                    fileItem.isSelected = false
                    notifyItemChanged(selectedPosition, false)
                }
                selectedPosition = -1
            }
            else -> {
                getItem(selectedPosition)?.let { fileItem ->
                    fileItem.isSelected = false
                    notifyItemChanged(selectedPosition, false)
                }
                selectedPosition = position
                getItem(selectedPosition)?.let { fileItem ->
                    fileItem.isSelected = true
                    notifyItemChanged(selectedPosition, true)
                }
            }
        }
    }

    override fun getItemCount() = fileList.size

    // every row is a file item
    override fun getItemViewType(position: Int) = 10001

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fileItem = getItem(position) ?: return
        (holder as BaseViewHolder).bind(fileItem, position)
    }

    /**
     * A non-empty payload, as sent by the notifyItemChanged calls above, only updates the radio
     * button or checkbox from the item's flag; a position with no item unchecks it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            (holder as ItemViewHolder).setChecked(getItem(position)?.isSelected ?: false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (parent is RecyclerView) {
            recyclerView = parent
            LayoutInflater.from(context).inflate(R.layout.item_file_picker, parent, false)
        } else {
            LayoutInflater.from(this.context).inflate(R.layout.item_file_picker, parent, false)
        }

        return ItemViewHolder(view)
    }

    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(itemImpl: FileItem, position: Int)
    }

    inner class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val nameView: TextView
        private val checkBox: CheckBox
        private val iconView: ImageView
        private val radioButton: RadioButton
        private val selectable: Boolean

        /**
         * Config is read once per holder, so a holder created before a config change keeps its old
         * layout rule and selectable flag.
         */
        init {
            val fileConfig = FilePickerConfigHolder.instance.config
            // When only files may be picked, directory rows hide both controls in bind.
            selectable = fileConfig.isOnlyFiles
            nameView = itemView.findViewById(R.id.file_name)
            checkBox = itemView.findViewById(R.id.file_checkbox)
            iconView = itemView.findViewById(R.id.file_icon)
            radioButton = itemView.findViewById(R.id.file_radio)
            // The name is laid out before whichever control is visible: the radio button in
            // single-choice mode, the checkbox otherwise.
            val anchorId = if (fileConfig.isSingleChoice) {
                R.id.file_radio
            } else {
                R.id.file_checkbox
            }
            nameView.updateLayoutParams<RelativeLayout.LayoutParams> {
                addRule(RelativeLayout.START_OF, anchorId)
                addRule(RelativeLayout.LEFT_OF, anchorId)
            }
        }

        override fun bind(itemImpl: FileItem, position: Int) {
            nameView.text = itemImpl.name
            checkBox.apply {
                tag = itemImpl
                // The checkbox hides for directories when only files count, and in every row in
                // single-choice mode; the radio button below uses the opposite single-choice test.
                visibility = if (
                    selectable && itemImpl.isDirectory || FilePickerConfigHolder.instance.config.isSingleChoice
                ) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                // The tag guard lets the listener act only while the box still carries this item.
                setOnCheckedChangeListener { buttonView, isChecked ->
                    if (tag != itemImpl) {
                        return@setOnCheckedChangeListener
                    }
                    onItemChecked(itemImpl, buttonView, isChecked, position)
                }
                // This is set after the listener is attached. When the bound state differs from
                // the box's current state, the listener fires and onItemChecked records the item's
                // existing flag.
                isChecked = itemImpl.isSelected
            }
            radioButton.apply {
                tag = itemImpl
                visibility = if (
                    selectable && itemImpl.isDirectory || !FilePickerConfigHolder.instance.config.isSingleChoice
                ) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                setOnCheckedChangeListener { buttonView, isChecked ->
                    if (tag != itemImpl) {
                        return@setOnCheckedChangeListener
                    }
                    onItemChecked(itemImpl, buttonView, isChecked, position)
                }
                isChecked = itemImpl.isSelected
            }

            // Images and videos get a thumbnail with the type icon as fallback; other files show
            // their own icon, or the unknown-file drawable when they have none.
            if (itemImpl.isDirectory) {
                iconView.setImageResource(R.drawable.ic_folder_file_picker)
            } else {
                val iconItem = itemImpl.icon
                val drawableIntRes = iconItem?.resId ?: R.drawable.ic_unknown_file_picker
                when (iconItem) {
                    is ImageIcon,
                    is VideoIcon -> {
                        // if it's image or video, load the thumbnail
                        ThumbnailLoader.instance.display(context, iconView, itemImpl.path, drawableIntRes)
                    }
                    else -> {
                        iconView.setImageResource(drawableIntRes)
                    }
                }
            }
        }


        /**
         * Targets the same control that bind makes visible, so a payload update changes what the
         * user sees.
         */
        fun setChecked(checked: Boolean) {
            if (FilePickerConfigHolder.instance.config.isSingleChoice) {
                radioButton.isChecked = checked
            } else {
                checkBox.isChecked = checked
            }
        }
    }

    // 设置选中数量变化监听器
    fun setListener(block: SelectionListenerBuilder.() -> Unit) {
        val builder = SelectionListenerBuilder().apply(block)
        listener = builder
    }

    private var listener: SelectionListener? = null

    /**
     * The selected set is an ArraySet, so adding an item already selected or removing an absent
     * one leaves the count the listener receives unchanged.
     */
    private fun onItemChecked(item: FileItem, buttonView: CompoundButton, isChecked: Boolean, position: Int) {
        if (isChecked) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
        item.isSelected = isChecked
        listener?.onSelectionChanged(getSelectedCount())
    }

    private val selectedItems by lazy {
        ArraySet<FileItem>(20)
    }

    companion object
}
