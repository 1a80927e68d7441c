/*
 * String predicate that passes its argument and a fixed name set to
 * CatalogLinkFactory.testAllowedName. test casts to String, so non-string input throws
 * ClassCastException; and, negate and or simply call the interface defaults.
 */
package org.zenvovel.library.bookshelf;


import java.util.Set;
import java.util.function.Predicate;

public final class SetContainsPredicate implements Predicate {
    public final Set allowedNames;

    public SetContainsPredicate(Set set) {
        this.allowedNames = set;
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
        return CatalogLinkFactory.testAllowedName(this.allowedNames, (String) obj);
    }
}
