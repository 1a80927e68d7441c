/*
 * Carries a book event whose book arrives as a serialized string and becomes a Book only on the
 * first getBook call, after which the string is dropped.
 */
package org.zenvovel.library;

import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Book;

class LazyBookEvent extends BookEvent {
    private volatile Book book;
    private volatile String serializedBook;

    LazyBookEvent(Type bookSourceType, String serializedBook) {
        super(bookSourceType);
        this.serializedBook = serializedBook;
    }

    /**
     * @return the book involved in the event
     */
    @Override
    public Book getBook() {
        if (book == null) {
            String serialized = serializedBook;
            if (serialized != null) {
                try {
                    book = BookSerializer.deserialize(serialized);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The string is cleared even when deserialization fails, so a failed book stays
                // null and is never retried.
                this.serializedBook = null;
            }
        }
        return book;
    }
}
