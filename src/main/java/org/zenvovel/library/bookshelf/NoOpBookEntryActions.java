/*
 * Default BookEntryActions behavior as static helpers: long press is always allowed, and an entry
 * action does nothing.
 */
package org.zenvovel.library.bookshelf;

import android.view.View;

import org.zenvovel.nativelib.network.BookEntry;

public abstract class NoOpBookEntryActions {
	public static boolean canLongClick(BookEntryViewHolder.BookEntryActions actions) {
		return true;
	}

	public static void onEntryAction(BookEntryViewHolder.BookEntryActions actions, View view, BookEntry entry) {
	}
}
