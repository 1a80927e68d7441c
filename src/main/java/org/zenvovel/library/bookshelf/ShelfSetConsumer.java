/*
 * Raw Consumer that casts each value to Set and forwards it with the stored activity to
 * LibraryActivity.onSelectionSetChanged; a non-Set value throws ClassCastException.
 */
package org.zenvovel.library.bookshelf;

import java.util.Set;
import java.util.function.Consumer;

public final class ShelfSetConsumer implements Consumer {
	public final LibraryActivity activity;

	public ShelfSetConsumer(LibraryActivity activity) {
		this.activity = activity;
	}

        @Override
        public final void accept(java.lang.Object arg) {
                LibraryActivity.onSelectionSetChanged(activity, (Set)arg);
        }
}
