/*
 * RecyclerView adapter that lists catalog links by title and href from an internal copy of the
 * list, passing a tapped entry to the listener.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkViewHolder> {
    private final OnLinkClickListener listener;
    private final List<CatalogEntry> items = new ArrayList<>();

    LinkListAdapter(OnLinkClickListener listener) {
        this.listener = listener;
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's rows without going through setItems.
     */
    List<CatalogEntry> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Replaces every row and triggers a full rebind, without per-item change animations.
     */
    void setItems(List<CatalogEntry> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LinkViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.catalog_link_item, parent, false));
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        CatalogEntry item = items.get(position);
        holder.titleView.setText(item.title);
        holder.urlView.setText(item.href);
        // The lambda holds the entry bound at this moment, so a click reports the row's item even
        // after later rebinding.
        holder.itemView.setOnClickListener(v -> listener.onLinkClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    interface OnLinkClickListener {
        void onLinkClick(CatalogEntry link);
    }

    /**
     * Looks up the title and URL views once per inflated row, so binding does no view lookups.
     */
    final class LinkViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView urlView;

        LinkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.catalog_link_title);
            urlView = itemView.findViewById(R.id.catalog_link_url);
        }
    }
}
