/*
 * Backs a RecyclerView list of file entries for the picker activity. setItems replaces the whole
 * backing list and asks for a full rebind, onCreateViewHolder inflates a row with the activity's
 * inflater, and onBindViewHolder hands each item to its holder, which writes the file name into
 * the row's name view. getItem checks the position against the list's range, while binding indexes
 * the list directly.
 */
package app.filepicker;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import items.FileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.rosuh.filepicker.FilePickerActivity;

import resources.Layouts;
import resources.ViewIds;

public final class FileListAdapter extends ItemAdapter {

    /**
     * Set only when the parent passed to onCreateViewHolder is a RecyclerView, so it holds the
     * last such parent.
     */
    private RecyclerView recyclerView;

    private final FilePickerActivity activity;
    private final ArrayList<FileItem> items;

    public FileListAdapter(FilePickerActivity filePickerActivity) {
        activity = filePickerActivity;
        items = new ArrayList<>(3);
    }

    /**
     * Returns the live backing list, not a copy; changing it directly skips the change
     * notification that setItems sends.
     */
    public final ArrayList<FileItem> getItems() {
        return items;
    }

    @Override
    public FileItem getItem(int position) {
        // Positions outside the list, including RecyclerView.NO_POSITION (-1), give null instead
        // of throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        } else {
            return items.get(position);
        }
    }

    public final void setItems(List<FileItem> list) {
        // A null list is ignored and leaves the current items and display unchanged; an empty list
        // clears them.
        if (list == null) {
            return;
        }
        getItems().clear();
        getItems().addAll(list);
        // A whole-data notification, because no per-item difference is computed.
        notifyDataSetChanged();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        // The index comes from RecyclerView and must be inside items; get throws
        // IndexOutOfBoundsException otherwise.
        fileViewHolder.bind(items.get(i), i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(
        ViewGroup viewGroup,
        final int viewType
    ) {
        if (viewGroup instanceof RecyclerView) {
            recyclerView = (RecyclerView) viewGroup;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        return new FileViewHolder(layoutInflater, viewGroup);
    }

    public final class FileViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup parent;
        private TextView titleView;
        private Integer position;

        public FileViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            super(layoutInflater.inflate(Layouts.listItem, viewGroup, false));
            this.parent = viewGroup;
        }

        public final void bind(FileItem fileItem, int position) {

            this.position = position;
            // The name view is looked up again on every bind rather than kept from construction.
            titleView = this.itemView.findViewById(ViewIds.nameText);

            TextView textView = titleView;
            // A row without the name view is left as it is; otherwise a null item throws
            // NullPointerException before any text is set.
            if (textView == null) {
                return;
            } else {
                Objects.requireNonNull(fileItem);
                textView.setText(fileItem.getFileName());
            }
        }
    }
}
