/*
 * Turns the library's non-deleted highlighting styles into checkable rows for
 * BookmarkListFragment. The cached list is filled once at construction and refilled by reload.
 * getView checks the row whose style id matches the bookmark's. A row click assigns that style to
 * the bookmark, makes it the default and saves. Each row's edit button opens EditStyleActivity for
 * its style.
 */
package org.zenvovel.app.bookmark;

import app.ui.LayoutIds;
import app.actions.ViewIds;

import util.ViewFinder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.book.PositionCodec;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.color.ColorView;

final class BookmarkStyleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final BookmarkListFragment fragment;
    /**
     * Snapshot of the visible styles; reads and refills of it are synchronized on the adapter.
     */
    private final List<HighlightingStyle> items;

    BookmarkStyleAdapter(BookmarkListFragment fragment) {
        this.fragment = fragment;
        items = new ArrayList<>(loadVisibleStyles());
    }

    /**
     * Skips styles flagged deleted, so list positions count only the styles that remain.
     */
    private List<HighlightingStyle> loadVisibleStyles() {
        final List<HighlightingStyle> styles = new ArrayList<>();
        for (HighlightingStyle style : LibraryClient.getInstance(fragment.getContext()).listHighlightingStyles()) {
            if (!style.deleted) {
                styles.add(style);
            }
        }
        return styles;
    }

    @Override
    public final synchronized HighlightingStyle getItem(int position) {
        return items.get(position);
    }

    /**
     * Clears and refills the same list instance in place, then notifies so the list view redraws
     * from the new contents.
     */
    public synchronized void reload() {
        items.clear();
        items.addAll(loadVisibleStyles());
        notifyDataSetChanged();
    }

    @Override
    public final synchronized int getCount() {
        return items.size();
    }

    @Override
    public final synchronized View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutJ, parent, false);
        }
        final HighlightingStyle style = getItem(position);
        final CheckBox checkBox = (CheckBox) ViewFinder.findChildView(view, ViewIds.viewIdI);
        final ColorView colorView = (ColorView) ViewFinder.findChildView(view, ViewIds.viewIdJ);
        final TextView nameView = (TextView) ViewFinder.findChildView(view, ViewIds.viewIdL);
        final View editButton = ViewFinder.findChildView(view, ViewIds.viewIdK);

        // The row whose style id equals the bookmark's is checked and every other row is
        // explicitly unchecked, which matters because recycled rows keep their old state.
        checkBox.setChecked(style.styleId == fragment.getBookmark().getStyleId());

        colorView.setVisibility(View.VISIBLE);
        BookmarkColorBinder.bindColor(colorView, style);

        nameView.setText(PositionCodec.getDisplayName(parent.getContext(), style));

        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(v -> openEditor(style, v));
        return view;
    }

    private void openEditor(HighlightingStyle style, View v) {
        // The style id travels under "style.id", the key EditStyleActivity.onCreate reads from the
        // intent.
        fragment.getActivity().startActivity(new Intent(fragment.getActivity(), EditStyleActivity.class).putExtra("style.id", style.styleId));
    }

    @Override
    public final synchronized void onItemClick(AdapterView parent, View view, int position, long id) {
        final HighlightingStyle style = getItem(position);
        final Bookmark bookmark = fragment.getBookmark();
        final LibraryClient libraryClient = LibraryClient.getInstance(fragment.getContext());
        bookmark.setStyleId(style.styleId);
        // Besides the bookmark, the chosen style also becomes the library's default highlighting
        // style.
        libraryClient.setDefaultHighlightingStyleId(style.styleId);
        libraryClient.saveBookmark(bookmark);
        // Redraws the rows so the checkmark moves to the clicked style.
        notifyDataSetChanged();
    }

    /**
     * Ids are just positions, so they shift after a reload.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }
}
