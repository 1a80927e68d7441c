/*
 * Keeps two process-wide, thread-safe string maps, one keyed by a book's database id and one by an
 * arbitrary string key. Strings stored for a book can only be read back through removeForBook,
 * which returns the string and clears the entry at once.
 */
package org.zenvovel.book;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BookStringCache {

	private static final ConcurrentHashMap<Long, String> idStrings = new ConcurrentHashMap<>();

	private static final ConcurrentHashMap<String, String> keyStrings = new ConcurrentHashMap<>();

	public static String getByKey(String key) {
		if (key != null) {
			return keyStrings.get(key);
		}
		return null;
	}

	public static void putForBook(AbstractBook book, String str) {
		// ConcurrentHashMap rejects null keys and values, hence the guards. Books with negative
		// ids, such as unsaved ones with id -1, are ignored.
		if (book != null && book.getId() >= 0 && str != null) {
			idStrings.put(book.getId(), str);
		}
	}

	public static void putByKey(String key, String str) {
		if (key != null && str != null) {
			keyStrings.put(key, str);
		}
	}

	public static void removeByKey(String key) {
		if (key != null) {
			keyStrings.remove(key);
		}
	}

	public static String removeForBook(AbstractBook book) {
		if (book != null && book.getId() >= 0) {
			return idStrings.remove(book.getId());
		}
		return null;
	}
}
