/*
 * Adapts a download outcome to the batch status consumer, reporting SUCCEEDED with the loaded book
 * or FAILED on error.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

import org.zenvovel.book.Book;
import org.zenvovel.nativelib.network.ErrorResponse;

class ItemActionListener implements DownloadManager.DownloadListener {
    final BookActionMenu menu;
    final Consumer consumer;

    ItemActionListener(BookActionMenu menu, Consumer consumer) {
        this.menu = menu;
        this.consumer = consumer;
    }

    /**
     * Intermediate download states are ignored; only the final outcome reaches the consumer.
     */
    @Override
    public void onStateChanged(DownloadManager.DownloadState downloadState) {
    }

    @Override
    public void onSuccess(Book book) {
        consumer.accept(AsyncSequence.ItemStatus.SUCCEEDED);
    }

    @Override
    public void onFailure(ErrorResponse response) {
        consumer.accept(AsyncSequence.ItemStatus.FAILED);
    }
}
