/*
 * Accepts the purchase operations that PurchaseStore.hasId matches against the stored href.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

public final class HrefFilter implements Predicate<PurchaseStore.PurchaseOperation> {
	public final String href;

	public HrefFilter(String href) {
		this.href = href;
	}

	@Override
	public boolean test(PurchaseStore.PurchaseOperation operation) {
		return PurchaseStore.hasId(href, operation);
	}
}
