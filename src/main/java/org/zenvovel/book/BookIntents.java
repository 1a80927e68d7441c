/*
 * Moves books and bookmarks in and out of Android Intent extras and Bundles as strings serialized
 * and parsed by BookSerializer. Each reader and writer has a variant taking an explicit key and a
 * shorter one using a fixed default key, with one default for books and another for bookmarks. A
 * value round-trips only when the writer and reader use the same key.
 */
package org.zenvovel.book;

import android.content.Intent;
import android.os.Bundle;

public abstract class BookIntents {

	public static Book bookFromBundle(Bundle bundle) {
		return bookFromBundleKey(bundle, "fbreader.book");
	}

	public static Book bookFromBundleKey(Bundle bundle, String bundleKey) {
		// A null bundle gives null without calling the serializer. A bundle with no entry under
		// the key passes the null from getString on to deserialize.
		if (bundle == null) {
			return null;
		}
		return BookSerializer.deserialize(bundle.getString(bundleKey));
	}

	public static Book bookFromIntent(Intent intent) {
		return bookFromIntentKey(intent, "fbreader.book");
	}

	public static Book bookFromIntentKey(Intent intent, String intentExtraKey) {
		if (intent == null) {
			return null;
		}
		return BookSerializer.deserialize(intent.getStringExtra(intentExtraKey));
	}

	public static Bookmark bookmarkFromIntent(Intent intent) {
		return bookmarkFromIntentKey(intent, "fbreader.bookmark");
	}

	public static Bookmark bookmarkFromIntentKey(Intent intent, String intentExtraKey) {
		if (intent == null) {
			return null;
		}
		return BookSerializer.deserializeBookmark(intent.getStringExtra(intentExtraKey));
	}

	/**
	 * Unlike the readers, the writers do not check for a null bundle or intent.
	 */
	public static void putBookInBundleKey(Bundle bundle, String bundleKey, AbstractBook book) {
		bundle.putString(bundleKey, BookSerializer.serialize(book));
	}

	public static void putBookInBundle(Bundle bundle, AbstractBook book) {
		putBookInBundleKey(bundle, "fbreader.book", book);
	}

	public static void putBookInIntentKey(Intent intent, String intentExtraKey, AbstractBook book) {
		intent.putExtra(intentExtraKey, BookSerializer.serialize(book));
	}

	public static void putBookInIntent(Intent intent, AbstractBook book) {
		putBookInIntentKey(intent, "fbreader.book", book);
	}

	public static void putBookmarkInIntentKey(Intent intent, String intentExtraKey, Bookmark bookmark) {
		intent.putExtra(intentExtraKey, BookSerializer.serializeBookmark(bookmark));
	}

	public static void putBookmarkInIntent(Intent intent, Bookmark bookmark) {
		putBookmarkInIntentKey(intent, "fbreader.bookmark", bookmark);
	}
}
