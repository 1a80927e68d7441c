/*
 * Consumer that casts each element to BookActionMenu.BookItem and closes it.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

public final class CloseConsumer implements Consumer {
	@Override
	public final void accept(Object obj) {
		((BookActionMenu.BookItem) obj).close();
	}
}
