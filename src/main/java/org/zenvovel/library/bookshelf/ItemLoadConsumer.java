/*
 * Wraps a menu, an item list, a title, a cancel check and a mode as a Consumer. Each result it
 * accepts is passed, together with those stored values, to BookActionMenu.reportResult.
 */
package org.zenvovel.library.bookshelf;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ItemLoadConsumer implements Consumer {
	public final BookActionMenu owner;
	public final List items;
	public final String title;
	public final BooleanSupplier canceled;
	public final int mode;

	public ItemLoadConsumer(BookActionMenu owner, List items, String title, BooleanSupplier canceled, int mode) {
		this.owner = owner;
		this.items = items;
		this.title = title;
		this.canceled = canceled;
		this.mode = mode;
	}

	@Override
	public final void accept(Object result) {
		// The accepted object must be an AsyncSequence.SequenceResult; any other type fails this
		// cast with a ClassCastException.
		BookActionMenu.reportResult(owner, items, title, canceled, mode, (AsyncSequence.SequenceResult) result);
	}

}
