package org.zenvovel.library.bookshelf;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.zenvovel.nativelib.network.BookEntry;

/**
 * A catalog book card of the shelf (cover card for view type 0, list row for 1). The card's views
 * are bound by a BookEntryViewHolder; the shelf's card style supplies the actions and the catalog.
 */
final class BookCardHolder extends RecyclerView.ViewHolder {
	/** How the host shows and handles the cards of its shelf. */
	interface Style extends BookEntryViewHolder.BookEntryActions {
	}

	private final BookEntryViewHolder card;

	private BookCardHolder(BookEntryViewHolder card) {
		super(card.itemView);
		this.card = card;
	}

	static BookCardHolder create(ViewGroup parent, int viewType, int width, Style style) {
		return new BookCardHolder(BookEntryViewHolder.create(parent, viewType, width, style));
	}

	void bind(BookEntry entry) {
		card.bind(entry);
	}

	/** Updates only the action badge, keeping the loaded cover. */
	void refresh(BookEntry entry) {
		card.bindActions(entry);
	}

	void recycle() {
		card.recycle();
	}
}
