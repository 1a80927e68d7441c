/*
 * Predicate that accepts a purchase operation when PurchaseStore.matchesAccountAndKey matches it
 * against the stored account scope and tag; any other argument type throws ClassCastException.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

public final class ScopedTagPredicate implements Predicate {
    public final PurchaseStore.AccountKey scope;
    public final String tag;

    public ScopedTagPredicate(PurchaseStore.AccountKey scope, String tag) {
        this.scope = scope;
        this.tag = tag;
    }

    @Override
    public final boolean test(Object operation) {
        return PurchaseStore.matchesAccountAndKey(scope, tag, (PurchaseStore.PurchaseOperation) operation);
    }
}
