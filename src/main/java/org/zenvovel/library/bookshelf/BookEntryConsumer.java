/*
 * Adapts LibraryActivity.closeEntry to a raw Consumer by casting each accepted object to
 * BookEntry.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

import org.zenvovel.nativelib.network.BookEntry;

public final class BookEntryConsumer implements Consumer {
	@Override
	public final void accept(Object obj) {
		LibraryActivity.closeEntry((BookEntry) obj);
	}
}
