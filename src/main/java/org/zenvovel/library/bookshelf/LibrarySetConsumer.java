/*
 * Adapts a raw Consumer so that each Set it accepts is passed, with the held activity, to
 * LibraryActivity.applyRemovedSelection. A non-Set argument fails the cast with
 * ClassCastException.
 */
package org.zenvovel.library.bookshelf;


import java.util.Set;
import java.util.function.Consumer;

public final class LibrarySetConsumer implements Consumer {
    public final LibraryActivity activity;

    public LibrarySetConsumer(LibraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object removed) {
        LibraryActivity.applyRemovedSelection(activity, (Set) removed);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
