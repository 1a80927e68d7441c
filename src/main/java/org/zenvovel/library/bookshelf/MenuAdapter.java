/*
 * RecyclerView adapter that renders a flat menu of header rows and item rows, each a single
 * TextView. setItems snapshots the list and rebinds everything. View type 0 marks headers, which
 * receive only their title. Item rows also get an icon and tint, enabled and selected state, a
 * click listener and, optionally, a catalog icon from CatalogIconLoader.
 */
package org.zenvovel.library.bookshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvovel.md.MdTintHelper;

final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private List<MenuItem> items = Collections.emptyList();

    /**
     * Copies the list, so later changes to the caller's list reach the adapter only through
     * another setItems call. Every row is rebound, with no diffing.
     */
    void setItems(List<MenuItem> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final int layoutId = viewType == 0
                ? BookshelfResourceIdsSet.menuHeaderLayout
                : BookshelfResourceIdsSet.menuItemLayout;
        return new MenuViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).header ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        final MenuItem item = items.get(position);
        final TextView view = (TextView) holder.itemView;
        view.setText(item.title);
        if (!item.header) {
            // The icon tag is cleared before the icon is set, as onViewRecycled also does, so a
            // reused view starts without its previous item's tag.
            CatalogIconLoader.clearIconTag(view);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconResId, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(view, view.getTextColors());
            view.setContentDescription(item.title);
            view.setEnabled(item.enabled);
            view.setSelected(item.selected);
            // Disabled rows are drawn at 45% opacity and get no click listener.
            MdTintHelper.setViewAlpha(view, item.enabled ? 1f : 0.45f);
            view.setOnClickListener(item.enabled ? item.clickListener : null);
            // Both constructors leave imageSource null, so a catalog icon loads only for items
            // where it was assigned directly.
            if (item.imageSource != null) {
                CatalogIconLoader.getInstance(view.getContext()).loadIconFor(item.imageSource, view);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes the icon tag and the click listener from a recycled row, so the view no longer holds
     * its old item's listener.
     */
    @Override
    public void onViewRecycled(@NonNull MenuViewHolder holder) {
        CatalogIconLoader.clearIconTag((TextView) holder.itemView);
        holder.itemView.setOnClickListener(null);
    }

    static final class MenuViewHolder extends RecyclerView.ViewHolder {
        MenuViewHolder(TextView itemView) {
            super(itemView);
        }
    }

    /**
     * Row description whose fields are final except imageSource, which is assigned after
     * construction.
     */
    static final class MenuItem {
        final CharSequence title;
        final boolean header;
        final boolean enabled;
        final boolean selected;
        final int iconResId;
        final View.OnClickListener clickListener;
        CatalogInfo imageSource;

        /**
         * Builds a header row: header true, not enabled, not selected, no icon and no listener.
         * Binding applies only its title.
         */
        MenuItem(CharSequence title) {
            this(title, true, false, false, 0, null);
        }

        MenuItem(
                CharSequence title,
                boolean header,
                boolean enabled,
                boolean selected,
                int iconResId,
                View.OnClickListener clickListener
        ) {
            this.title = title;
            this.header = header;
            this.enabled = enabled;
            this.selected = selected;
            this.iconResId = iconResId;
            this.clickListener = clickListener;
        }
    }

}
