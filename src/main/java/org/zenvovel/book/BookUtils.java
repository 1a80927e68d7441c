package org.zenvovel.book;

import android.content.Context;

import org.zenvovel.library.LibraryClient;

/**
 * Library lookups about a book for the book info screen.
 */
public abstract class BookUtils {
	/** True when the book is stored in the library: it has an id that the library knows. */
	public static boolean hasLibraryEntry(Context context, AbstractBook book) {
		return book != null && book.getId() != -1
			&& LibraryClient.getInstance(context).getBookById(book.getId()) != null;
	}
}
