/*
 * Stores a fixed set of BookActionMenu arguments at construction. When accept receives a value, it
 * passes all of them plus that value to BookActionMenu.scheduleUpdate, so this Consumer can stand
 * in for that static call.
 */
package org.zenvovel.library.bookshelf;

import android.view.View;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class BooleanCallbackConsumer implements Consumer {
    public final BookActionMenu host;
    public final BookActionMenu.BookItem item;
    public final String key;
    public final View view;
    public final List items;
    public final int count;
    public final BooleanSupplier condition;
    public final int position;

    public BooleanCallbackConsumer(BookActionMenu host, BookActionMenu.BookItem bookItem, String str, View view, List list, int i, BooleanSupplier booleanSupplier, int i2) {
        this.host = host;
        this.item = bookItem;
        this.key = str;
        this.view = view;
        this.items = list;
        this.count = i;
        this.condition = booleanSupplier;
        this.position = i2;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to Boolean, so a non-Boolean value throws ClassCastException, while
        // null passes through the cast.
        BookActionMenu.scheduleUpdate(this.host, this.item, this.key, this.view, this.items, this.count, this.condition, this.position, (Boolean) obj);
    }
}
