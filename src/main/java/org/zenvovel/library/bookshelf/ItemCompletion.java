/*
 * Status callback for one item of an AsyncSequence: it forwards each report, together with the
 * item and its shared done flag, to onItemDone, where only the first report counts.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

public final class ItemCompletion implements Consumer<AsyncSequence.ItemStatus> {
	public final AsyncSequence owner;
	public final boolean[] done;
	public final Object item;

	public ItemCompletion(AsyncSequence owner, boolean[] done, Object item) {
		this.owner = owner;
		this.done = done;
		this.item = item;
	}

	@Override
	public void accept(AsyncSequence.ItemStatus status) {
		AsyncSequence.onItemDone(owner, done, item, status);
	}
}
