/*
 * Shows a list of catalogs as clickable rows, each displaying a title and a url. setBooks replaces
 * the whole list and redraws every row; RecyclerView then calls onCreateViewHolder and
 * onBindViewHolder for the rows it shows. A tap on a row passes that row's catalog to the listener
 * given at construction.
 */
package org.zenvovel.library.bookshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

    interface OnBookClickListener { void onBookClick(CatalogInfo catalog); }

    private final OnBookClickListener listener;
    /**
     * Owned only by the adapter; getBooks hands out a copy, so callers can't change rows without
     * going through setBooks.
     */
    private final List<CatalogInfo> books = new ArrayList<CatalogInfo>();

    BookListAdapter(OnBookClickListener listener) { this.listener = listener; }

    boolean isEmpty() { return books.isEmpty(); }

    List<CatalogInfo> getBooks() { return new ArrayList<CatalogInfo>(books); }

    /**
     * Clears before copying, so a null argument makes addAll throw with the list already empty and
     * no redraw done.
     */
    void setBooks(List<CatalogInfo> next) {
        books.clear();
        books.addAll(next);
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(BookshelfResourceIdsSet.BOOKMARKS_STORE_CATALOG_ITEM_MAIN, parent, false);
        return new BookViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) { holder.bind(books.get(position)); }

    @Override
    public int getItemCount() { return books.size(); }

    final class BookViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView urlView;

        BookViewHolder(View itemView) {
            super(itemView);
            // The title goes into the view found by ID_TAB_ICON and the url into the one found by
            // ID_TAB_LABEL.
            titleView = itemView.findViewById(BookshelfResourceIds.ID_TAB_ICON);
            urlView = itemView.findViewById(BookshelfResourceIds.ID_TAB_LABEL);
        }

        void bind(CatalogInfo catalog) {
            titleView.setText(catalog.title);
            urlView.setText(catalog.href);
            // Holders are recycled across positions, so the click listener is set again on each
            // bind to capture the current catalog.
            itemView.setOnClickListener(v -> onItemClick(catalog, v));
        }

        private void onItemClick(CatalogInfo catalog, View v) {
            listener.onBookClick(catalog);
        }
    }
}
