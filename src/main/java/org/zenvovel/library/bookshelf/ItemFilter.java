/*
 * Accepts the purchase operations that the stored operation's isSamePurchaseAs reports as the same
 * purchase.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

public final class ItemFilter implements Predicate<PurchaseStore.PurchaseOperation> {
	public final PurchaseStore.PurchaseOperation filter;

	public ItemFilter(PurchaseStore.PurchaseOperation filter) {
		this.filter = filter;
	}

	@Override
	public boolean test(PurchaseStore.PurchaseOperation operation) {
		return filter.isSamePurchaseAs(operation);
	}
}
