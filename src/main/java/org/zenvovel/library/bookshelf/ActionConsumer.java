/*
 * Holds the arguments of one bookshelf action so that a later Boolean result can be handed,
 * together with all of them, to BookshelfController.handleActionResult. Every field is final and
 * is set once in the constructor.
 */
package org.zenvovel.library.bookshelf;

import android.view.View;


import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ActionConsumer implements Consumer {
    public final BookshelfController owner;
    public final BookshelfController.ActionTarget target;
    public final String key;
    public final View view;
    public final List items;
    public final int position;
    public final BooleanSupplier condition;
    public final int flags;

    public ActionConsumer(BookshelfController owner, BookshelfController.ActionTarget target, String key, View view, List items, int position, BooleanSupplier condition, int flags) {
        super();
        this.owner = owner;
        this.target = target;
        this.key = key;
        this.view = view;
        this.items = items;
        this.position = position;
        this.condition = condition;
        this.flags = flags;
    }

    @Override
    public final void accept(Object object) {
        // The result is cast to Boolean, so any other object type throws ClassCastException before
        // the controller is reached. The captured values are passed in constructor order.
        BookshelfController.handleActionResult(this.owner, this.target, this.key, this.view, this.items, this.position, this.condition, this.flags, (Boolean)object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
