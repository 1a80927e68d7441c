package org.zenvovel.library.bookshelf;

import org.zenvovel.nativelib.network.BookEntry;

/**
 * The keys a catalog book is known by: its first identity url and its alternate url (either may
 * be "").
 */
final class BookIdentity {
	private BookIdentity() {
	}

	static final class Ids {
		final String id;
		final String alternateId;

		private Ids(String id, String alternateId) {
			this.id = id;
			this.alternateId = alternateId;
		}

		static Ids of(BookEntry entry) {
			final String[] urls = entry.getIdentityUrls();
			final String alternate = entry.getAlternateUrl();
			return new Ids(
					urls != null && urls.length > 0 && urls[0] != null ? urls[0] : "",
					alternate != null ? alternate : "");
		}
	}
}
