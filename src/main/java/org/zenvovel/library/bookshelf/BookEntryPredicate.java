/*
 * Predicate that accepts a purchase operation when PurchaseStore.matchesProduct matches it against
 * the stored entry; any other argument type throws ClassCastException.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

public final class BookEntryPredicate implements Predicate {
    public final PurchaseStore.PurchaseOperation entry;

    public BookEntryPredicate(PurchaseStore.PurchaseOperation entry) {
        this.entry = entry;
    }

    @Override
    public final boolean test(Object operation) {
        return PurchaseStore.matchesProduct(this.entry, (PurchaseStore.PurchaseOperation) operation);
    }
}
