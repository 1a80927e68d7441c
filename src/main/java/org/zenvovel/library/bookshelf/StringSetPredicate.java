/*
 * Predicate that passes the stored set and each tested element, cast to String, to
 * PurchaseStatusPoller.isAbsentFromSet.
 */
package org.zenvovel.library.bookshelf;

import java.util.Set;
import java.util.function.Predicate;

public final class StringSetPredicate implements Predicate {
    public final Set set;

    public StringSetPredicate(Set set) {
        this.set = set;
    }

    @Override
    public final boolean test(Object obj) {
        return PurchaseStatusPoller.isAbsentFromSet(this.set, (String) obj);
    }
}
