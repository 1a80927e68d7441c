/*
 * Gives library code one shared BookSyncProvider, built on first use from the application context
 * together with a LibraryHost, and passes each of its public calls straight to it. The constructor
 * is private, so getInstance (directly or through getRepository) must run before any instance
 * method can be reached. BookUriKey pairs a book id with a uri and gives that pair value equality,
 * a matching hash and a text form.
 */
package org.zenvovel.library;

import android.content.Context;
import android.net.Uri;

import app.data.PairHash;

import java.util.Objects;

import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.ObjectPrinter;
import org.zenvovel.filesystem.UriFile;

/**
 * Process-wide holder of the repository used by library code.
 */
public final class LibraryRepository {
    /**
     * Volatile so that a thread reading a non-null value outside the lock also sees the fully
     * built repository.
     */
    private static volatile LibraryRepository instance;
    private static final Object lock = new Object();

    private final BookSyncProvider repository;

    private LibraryRepository(Context appContext) {
        // Runs once, under the lock, and the provider and its LibraryHost receive the same
        // application context.
        repository = new BookSyncProvider(appContext, new LibraryHost(appContext));
    }

    /**
     * Package-private access to the shared repository, creating it on first use.
     */
    static BookSyncProvider getRepository(Context context) {
        return getInstance(context).repository;
    }

    /**
     * Double-checked locking; only the first caller's context is used, and only as its application
     * context.
     */
    public static LibraryRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                // The second check inside the lock means two threads that both saw null on the
                // first check still create only one instance.
                if (instance == null) {
                    // Taking the application context keeps the singleton from holding an Activity,
                    // and a null context throws here on the first call.
                    instance = new LibraryRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public List<BookUriKey> listAll() {
        return repository.getLibraryBooks();
    }

    public boolean containsFile(UriFile file) {
        return repository.hasFileBook(file);
    }

    public String getFileUri(UriFile file) {
        return repository.getBookTitleByFile(file);
    }

    public void storeBookUri(long bookId, Uri uri) {
        repository.removeBookUri(bookId, uri);
    }

    public void setScanMode(UriFile root, LibraryClient.ScanOption mode) {
        repository.setFileType(root, mode);
    }

    public void setStatus(LibraryEventSource.BuildStatus status) {
        repository.setBuildStatus(status);
    }

    /**
     * Value key for a (book id, uri) pair. A null uri is allowed and equals another null uri.
     */
    public static final class BookUriKey extends base.BaseKey {
        private final long bookId;
        private final Uri uri;

        public BookUriKey(long bookId, Uri uri) {
            this.bookId = bookId;
            this.uri = uri;
        }

        private boolean isEqualTo(Object o) {
            if (o instanceof BookUriKey) {
                BookUriKey other = (BookUriKey) o;
                // Ids are compared by value, and Objects.equals lets two null uris count as equal.
                if (bookId == other.bookId && Objects.equals(uri, other.uri)) {
                    return true;
                }
            }
            return false;
        }

        private Object[] fields() {
            return new Object[]{bookId, uri};
        }

        public long getBookId() {
            return bookId;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public final boolean equals(Object o) {
            return isEqualTo(o);
        }

        @Override
        public final int hashCode() {
            // The hash is built from the same two fields that equals compares, so equal keys
            // always hash alike.
            return PairHash.combineHash(bookId, uri);
        }

        @Override
        public final String toString() {
            // The fields are printed in id, uri order, as returned by fields().
            return ObjectPrinter.format(fields(), BookUriKey.class, "a;b");
        }

    }
}
