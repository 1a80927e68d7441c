/*
 * Adds to RecyclerView.Adapter a lookup of the item behind a list position.
 */
package app.filepicker;

import androidx.recyclerview.widget.RecyclerView;

import items.BaseItem;

public abstract class ItemAdapter extends RecyclerView.Adapter {
    public abstract BaseItem getItem(int i);
}
