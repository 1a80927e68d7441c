/*
 * Adapts a catalog action result to the batch status consumer: success reports SUCCEEDED and
 * failure reports FAILED, with the error response itself discarded.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;

class CatalogActionCallback implements Catalog.Callback {
    final BookActionMenu menu;
    final Consumer consumer;

    CatalogActionCallback(BookActionMenu menu, Consumer consumer) {
        this.menu = menu;
        this.consumer = consumer;
    }

    @Override
    public void onFailure(ErrorResponse response) {
        consumer.accept(AsyncSequence.ItemStatus.FAILED);
    }

    @Override
    public void onSuccess() {
        consumer.accept(AsyncSequence.ItemStatus.SUCCEEDED);
    }
}
