/*
 * Predicate matching purchase operations that PurchaseStore reports as finished without success.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

public final class ItemPredicate implements Predicate {

	@Override
	public final boolean test(Object operation) {
		return PurchaseStore.isFinishedWithoutSuccess((PurchaseStore.PurchaseOperation) operation);
	}

}
