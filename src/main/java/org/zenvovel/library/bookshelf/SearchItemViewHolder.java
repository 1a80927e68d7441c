/*
 * Holds the views of one search result row, built from either a layout with a subtitle line or one
 * without. bind fills the title, picks an icon by entry kind, sets an optional subtitle and wires
 * a click action. unbind removes that action.
 */
package org.zenvovel.library.bookshelf;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.zenvovel.nativelib.network.CatalogEntry;
import org.zenvovel.nativelib.network.Entry;
import org.zenvovel.nativelib.network.WebLinkEntry;

final class SearchItemViewHolder extends RecyclerView.ViewHolder {
    private final View root;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;

    private SearchItemViewHolder(View itemView, boolean hasSubtitle) {
        super(itemView);
        root = itemView.findViewById(BookshelfResourceIds.itemRoot);
        icon = itemView.findViewById(BookshelfResourceIds.itemIcon);
        title = itemView.findViewById(BookshelfResourceIds.itemTitle);
        // The subtitle view is looked up only for the layout that has one. Otherwise it stays null
        // and bind skips the subtitle.
        subtitle = hasSubtitle ? itemView.findViewById(BookshelfResourceIds.itemSubtitle) : null;
    }

    static SearchItemViewHolder create(ViewGroup parent, int layout) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Whether a subtitle exists is decided only by comparing the layout id to the
        // with-subtitle layout.
        return new SearchItemViewHolder(view, layout == BookshelfResourceIdsSet.searchItemWithSubtitle);
    }

    void bind(Entry entry, Runnable onClick) {
        title.setText(entry.getTitle());
        icon.setImageResource(entry instanceof WebLinkEntry
            ? R$drawable.bks_search_website
            : R$drawable.bks_search_catalogue);
        if (subtitle != null) {
            String text;
            if (entry instanceof CatalogEntry) {
                text = ((CatalogEntry) entry).getSummary();
            } else if (entry instanceof WebLinkEntry) {
                text = ((WebLinkEntry) entry).getUrl();
            } else {
                text = null;
            }
            subtitle.setText(text);
            // Catalogue entries show their summary and web links show their URL. Other kinds, or
            // empty text, hide the line.
            subtitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        root.setOnClickListener(view -> onClick.run());
    }

    /**
     * Clearing the listener stops a recycled row from running the previous entry's click action.
     */
    void unbind() {
        root.setOnClickListener(null);
    }
}
