/*
 * Stores bookmarked library locations, each a NavigationHistory.Entry with a display title, as
 * JSON in a string setting. One process-wide instance loads the list when built and rewrites it
 * after each toggle. Entries are unique by type and key, and a blank title falls back to the entry
 * key.
 */
package org.zenvovel.common;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShelfBookmarks {
	private static volatile ShelfBookmarks INSTANCE;
	private final List<Bookmark> bookmarks = new ArrayList<>();
	private final StringSetting prefs;

	private ShelfBookmarks(Context context) {
		prefs = ContentConfigStore.getInstance(context)
				.newStringSetting("libraryNavigation", "shelfBookmarks", "");
		load();
	}

	/**
	 * Linear search using Entry.equals (type and key); a null entry or no match gives -1.
	 */
	private int indexOf(@Nullable NavigationHistory.Entry entry) {
		if (entry != null) {
			for (int i = 0; i < bookmarks.size(); ++i) {
				if (entry.equals(bookmarks.get(i).entry)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static ShelfBookmarks getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (ShelfBookmarks.class) {
				if (INSTANCE == null) {
					// The application context keeps the long-lived singleton from holding on to a
					// short-lived context.
					INSTANCE = new ShelfBookmarks(context.getApplicationContext());
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Skips items that are not objects or whose entry fails to parse, and keeps only the first
	 * bookmark for each type and key.
	 */
	private void load() {
		String raw = prefs.getString();
		if (raw == null || raw.length() == 0) {
			return;
		}
		try {
			JSONArray array = new JSONObject(raw).optJSONArray("bookmarks");
			if (array == null) {
				return;
			}
			for (int i = 0; i < array.length(); ++i) {
				JSONObject value = array.optJSONObject(i);
				if (value == null) {
					continue;
				}
				NavigationHistory.Entry entry = NavigationHistory.Entry
						.fromJson(value.optJSONObject("entry"));
				String title = value.optString("title", "").trim();
				if (entry != null && indexOf(entry) < 0) {
					bookmarks.add(new Bookmark(entry, title.length() == 0 ? entry.key : title));
				}
			}
		} catch (JSONException e) {
			// Malformed JSON discards any bookmarks read so far, so the list starts empty.
			bookmarks.clear();
		}
	}

	/**
	 * Writes {bookmarks: [{title, entry}]}; a JSONException is swallowed, leaving the previously
	 * stored value.
	 */
	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (Bookmark bookmark : bookmarks) {
				array.put(new JSONObject()
						.put("title", bookmark.title)
						.put("entry", bookmark.entry.toJson()));
			}
			prefs.setString(new JSONObject().put("bookmarks", array).toString());
		} catch (JSONException e) {
			// ignore
		}
	}

	public synchronized boolean contains(@Nullable NavigationHistory.Entry entry) {
		return indexOf(entry) >= 0;
	}

	public synchronized List<Bookmark> getBookmarks() {
		// Returns a read-only snapshot, so later toggles do not change a list already handed out.
		return Collections.unmodifiableList(new ArrayList<>(bookmarks));
	}

	/** @return true when the entry was added, false when it was removed or is null */
	public synchronized boolean toggle(@Nullable NavigationHistory.Entry entry,
	                                   @Nullable CharSequence title) {
		if (entry == null) {
			return false;
		}
		int index = indexOf(entry);
		// An existing bookmark for the same location is removed, so calling toggle twice restores
		// the original state.
		if (index >= 0) {
			bookmarks.remove(index);
			save();
			return false;
		}
		String cleanTitle = title != null ? title.toString().trim() : "";
		// Stores a fresh Entry built from a copy of the data, so the bookmark shares no data
		// object with the caller's entry.
		bookmarks.add(new Bookmark(
				new NavigationHistory.Entry(entry.type, entry.key, entry.getData()),
				cleanTitle.length() == 0 ? entry.key : cleanTitle));
		save();
		return true;
	}

	/**
	 * A bookmarked entry with its title; the private constructor means only this class creates
	 * them.
	 */
	public static final class Bookmark {
		public final NavigationHistory.Entry entry;
		public final String title;

		private Bookmark(NavigationHistory.Entry entry, String title) {
			this.entry = entry;
			this.title = title;
		}
	}
}
