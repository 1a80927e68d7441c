package org.zenvovel.library.bookshelf;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class CatalogueFilterPredicate implements Predicate {
    public final BookItems.BookItem delegate;

    public CatalogueFilterPredicate(BookItems.BookItem delegate) {
        this.delegate = delegate;
    }

    /**
     * and, negate and or delegate to the shared default Predicate helpers.
     */
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    /**
     * The argument must be a BookItems.BookItem, or the cast throws ClassCastException.
     */
    @Override
    public final boolean test(Object o) {
        return delegate.matches((BookItems.BookItem) o);
    }
}
