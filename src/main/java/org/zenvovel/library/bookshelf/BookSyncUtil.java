/*
 * Decides, for a book being synced, whether it is linked to the cloud account, then either removes
 * it from the library or deletes its local files and broadcasts a cloud delete request. syncBook
 * swaps in the library's stored copy of the book when one exists, and getSyncKey returns the
 * account key only when an account is set and the book has a cloud URI for it.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.sync.SyncAccount;
import org.zenvovel.sync.SyncBroadcasts;

abstract class BookSyncUtil {
	@Nullable
	static String getSyncKey(@NonNull Context context, @Nullable Book book) {
		if (book == null) {
			return null;
		}
		final String syncKey = SyncAccount.getCloudAccount(context);
		if (syncKey == null || syncKey.isEmpty()) {
			return null;
		}
		final LibraryClient client = LibraryClient.getInstance(context);
		final Book existingBook = client.getBookById(book.getId());
		// The stored copy is checked when the library has one; otherwise the given book is
		// checked.
		if (!client.hasCloudUri(existingBook != null ? existingBook : book, syncKey)) {
			return null;
		}
		return syncKey;
	}

	static void syncBook(@NonNull Context context, Book book) {
		final LibraryClient client = LibraryClient.getInstance(context);
		final Book existingBook = client.getBookById(book.getId());
		if (existingBook != null) {
			book = existingBook;
		}
		final String syncKey = getSyncKey(context, book);
		// Without a usable key the whole book is removed from the library instead of sending a
		// cloud request.
		if (syncKey == null) {
			client.removeBook(book, true);
			return;
		}
		final long bookId = book.getId();
		final List<String> hashes = book.hashes();
		client.deleteLocalBookFiles(book);
		SyncBroadcasts.sendDeleteBookFromCloud(context, bookId, syncKey, hashes);
	}
}
