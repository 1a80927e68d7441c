package org.zenvovel.library.bookshelf;

import j$.util.function.Predicate$_CC;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests strings against excludedNames through CatalogLinkFactory.testExcludedName. A non-String
 * argument throws ClassCastException.
 */
public final class SetMembershipPredicate implements Predicate {
    public final Set excludedNames;

    public SetMembershipPredicate(Set set) {
        this.excludedNames = set;
    }

    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return CatalogLinkFactory.testExcludedName(this.excludedNames, (String) obj);
    }
}
