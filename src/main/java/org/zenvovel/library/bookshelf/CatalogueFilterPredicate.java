/*
 * Wraps a BookItem as a raw Predicate: test casts its argument to BookItem and returns the
 * delegate's matches result, while and, negate and or only return the interface's default
 * combinators.
 */
package org.zenvovel.library.bookshelf;


import java.util.function.Predicate;

public final class CatalogueFilterPredicate implements Predicate {
    public final BookItems.BookItem delegate;

    public CatalogueFilterPredicate(BookItems.BookItem delegate) {
        this.delegate = delegate;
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
    public final boolean test(Object o) {
        // An argument that is not a BookItem fails this cast with ClassCastException.
        return delegate.matches((BookItems.BookItem) o);
    }
}
