package org.zenvovel.library.bookshelf;

import java.util.Date;

import org.zenvovel.book.Book;
import org.zenvovel.text.lcp.DRMInfo;

/** Opens a library book in the reader, and tells whether an unreadable DRM book can be renewed. */
final class BookOpener {
	private BookOpener() {
	}

	static void open(LibraryActivity activity, Book book) {
		BookCovers2.openBookActivity(activity, book);
	}

	/** A loan can be renewed through its web page, or to a date later than its expiry. */
	static boolean isLicenseRenewable(DRMInfo info) {
		if (info.renewWebLink != null && !info.renewWebLink.isEmpty()) {
			return true;
		}
		final Date until = info.extendableToDate;
		return until != null && (info.expirationDate == null || until.after(info.expirationDate));
	}
}
