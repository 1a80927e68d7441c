/*
 * String predicate that passes its argument and a fixed name set to
 * CatalogLinkFactory.testExcludedName. test casts to String, so non-string input throws
 * ClassCastException; and, negate and or simply call the interface defaults.
 */
package org.zenvovel.library.bookshelf;


import java.util.Set;
import java.util.function.Predicate;

public final class SetMembershipPredicate implements Predicate {
    public final Set excludedNames;

    public SetMembershipPredicate(Set set) {
        this.excludedNames = set;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return CatalogLinkFactory.testExcludedName(this.excludedNames, (String) obj);
    }
}
