package org.zenvovel.library.bookshelf;

import android.content.Context;

import org.zenvovel.book.Author;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.Series;
import org.zenvovel.library.LibraryClient;

import settings.ContentConfigStore;

/**
 * One shelf of the local library: a shelf kind, or the books of one author, one series or one
 * custom label. The key names the shelf; the library remembers the key of the shelf last opened.
 */
class LibraryShelf {
	final ShelfKind type;

	LibraryShelf(ShelfKind type) {
		this.type = type;
	}

	static LibraryShelf forType(ShelfKind type) {
		return new LibraryShelf(type);
	}

	static LibraryShelf of(ShelfKind type) {
		return forType(type);
	}

	String key() {
		return type.name();
	}

	/** The books this shelf shows. */
	BookMatcher createFilter() {
		switch (type) {
			case favorites:
				return new BookMatcher.LabelMatcher("favorite");
			case failedUploads:
				return new BookMatcher.LabelMatcher("sync-failure");
			default:
				return BookMatcher.ALL;
		}
	}

	boolean hasBooks(LibraryClient library) {
		return type == ShelfKind.importFiles || library.hasBooksForQuery(createFilter());
	}

	/**
	 * The shelf a key names (the inverse of key()): a plain kind, "author:name:sortKey",
	 * "series:title" or "label:label"; null for any other text.
	 */
	static LibraryShelf fromKey(String key) {
		if (key == null) {
			return null;
		}
		if (key.startsWith("label:")) {
			return new CustomShelf(key.substring("label:".length()));
		}
		if (key.startsWith("series:")) {
			return new SeriesShelf(new Series(key.substring("series:".length())));
		}
		if (key.startsWith("author:")) {
			final String rest = key.substring("author:".length());
			final int split = rest.lastIndexOf(':');
			return split < 0 ? null : new AuthorShelf(new Author(rest.substring(0, split), rest.substring(split + 1)));
		}
		for (ShelfKind kind : ShelfKind.values()) {
			if (kind.name().equals(key) && kind != ShelfKind.author && kind != ShelfKind.series && kind != ShelfKind.custom) {
				return new LibraryShelf(kind);
			}
		}
		return null;
	}

	void markOpened(Context context) {
		lastOpenedSetting(context).setString(key());
	}

	/** The kind of the shelf opened last, when that was a plain kind; null otherwise. */
	static ShelfKind lastOpenedKind(Context context) {
		final String key = lastOpenedSetting(context).getString();
		for (ShelfKind kind : ShelfKind.values()) {
			if (kind.name().equals(key) && kind != ShelfKind.author && kind != ShelfKind.series && kind != ShelfKind.custom) {
				return kind;
			}
		}
		return null;
	}

	private static settings.StringSetting lastOpenedSetting(Context context) {
		return ContentConfigStore.getInstance(context).newStringSetting("Library", "lastShelf", "");
	}

	static final class AuthorShelf extends LibraryShelf {
		final Author author;

		AuthorShelf(Author author) {
			super(ShelfKind.author);
			this.author = author;
		}

		@Override
		String key() {
			return "author:" + author.name + ":" + author.sortKey;
		}

		@Override
		BookMatcher createFilter() {
			return new BookMatcher.AuthorMatcher(author);
		}
	}

	static final class SeriesShelf extends LibraryShelf {
		final Series series;

		SeriesShelf(Series series) {
			super(ShelfKind.series);
			this.series = series;
		}

		@Override
		String key() {
			return "series:" + series.getTitle();
		}

		@Override
		BookMatcher createFilter() {
			return new BookMatcher.SeriesMatcher(series);
		}
	}

	static final class CustomShelf extends LibraryShelf {
		final String label;

		CustomShelf(String label) {
			super(ShelfKind.custom);
			this.label = label;
		}

		@Override
		String key() {
			return "label:" + label;
		}

		@Override
		BookMatcher createFilter() {
			return new BookMatcher.LabelMatcher(label);
		}
	}
}
