/*
 * Keeps a back/forward history of library locations, capped at 100 entries and persisted as JSON
 * in a string setting so it survives restarts. One process-wide instance loads the stored list
 * when built; each mutating method changes the entry list and the position cursor, then rewrites
 * the whole state through save(). push discards forward entries as a browser does, while back and
 * forward only move the cursor. Public methods are synchronized on the instance, so the list and
 * cursor are read and changed together.
 */
package org.zenvovel.common;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationHistory {
	/**
	 * volatile so the double-checked read in getInstance sees a fully built instance.
	 */
	private static volatile NavigationHistory INSTANCE;
	private final List<Entry> entries = new ArrayList<>();
	private final StringSetting prefs;
	/**
	 * Index of the current entry in entries, or -1 when there is none; it never exceeds
	 * entries.size() - 1.
	 */
	private int position = -1;

	private NavigationHistory(Context context) {
		prefs = ContentConfigStore.getInstance(context)
				.newStringSetting("libraryNavigation", "history", "");
		load();
	}

	private Entry getEntry(int index) {
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

	public static NavigationHistory getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (NavigationHistory.class) {
				if (INSTANCE == null) {
					// The application context keeps the long-lived singleton from holding on to a
					// short-lived context.
					INSTANCE = new NavigationHistory(context.getApplicationContext());
				}
			}
		}
		return INSTANCE;
	}

	private static boolean isBook(@NonNull Entry entry) {
		return entry.type == EntryType.LOCAL_BOOK || entry.type == EntryType.NETWORK_BOOK;
	}

	/**
	 * Restores state from the stored JSON object {position, entries}; when more than 100 entries
	 * were stored, only the last 100 are read, so 120 stored entries start reading at index 20.
	 */
	private void load() {
		String raw = prefs.getString();
		if (raw == null || raw.length() == 0) {
			return;
		}
		try {
			JSONObject value = new JSONObject(raw);
			JSONArray array = value.optJSONArray("entries");
			if (array != null) {
				for (int i = Math.max(0, array.length() - 100); i < array.length(); ++i) {
					// Entries that fail to parse are skipped rather than failing the whole load.
					Entry entry = Entry.fromJson(array.optJSONObject(i));
					if (entry != null) {
						entries.add(entry);
					}
				}
			}
			// Clamps the stored position to [-1, size - 1] and defaults it to the last entry when
			// absent.
			position = Math.min(entries.size() - 1,
					Math.max(-1, value.optInt("position", entries.size() - 1)));
		} catch (JSONException e) {
			// Malformed JSON discards everything, so the history starts empty.
			entries.clear();
			position = -1;
		}
	}

	/**
	 * Removes every matching entry and keeps the cursor on a sensible entry; walking backwards
	 * means each removal leaves the indices still to be visited unchanged.
	 */
	private void removeMatching(@NonNull EntryFilter filter) {
		boolean changed = false;
		boolean activeRemoved = false;
		int removedBeforeActive = 0;
		for (int i = entries.size() - 1; i >= 0; --i) {
			if (!filter.matches(entries.get(i))) {
				continue;
			}
			changed = true;
			if (i < position) {
				++removedBeforeActive;
			} else if (i == position) {
				activeRemoved = true;
			}
			entries.remove(i);
		}
		// Nothing matched, so no state change needs writing.
		if (!changed) {
			return;
		}
		// Example: entries A B C D at position 2 (C); removing B and C counts one before the
		// cursor and marks the active one removed, giving 2 - 1 - 1 = 0, which is A in the
		// remaining list A D.
		int nextPosition = position - removedBeforeActive;
		if (activeRemoved) {
			--nextPosition;
		}
		position = Math.min(entries.size() - 1, Math.max(-1, nextPosition));
		save();
	}

	/**
	 * Serialises the cursor and all entries; a JSONException is swallowed, leaving the previously
	 * stored value in place.
	 */
	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (Entry entry : entries) {
				array.put(entry.toJson());
			}
			prefs.setString(new JSONObject()
					.put("position", position)
					.put("entries", array)
					.toString());
		} catch (JSONException e) {
			// ignore
		}
	}

	public synchronized boolean hasPrevious() {
		return position > 0;
	}

	public synchronized boolean hasNext() {
		// Requires position >= 0, so a history with no current entry has no next either.
		return position >= 0 && position + 1 < entries.size();
	}

	public synchronized @Nullable Entry current() {
		return getEntry(position);
	}

	public synchronized @Nullable Entry back() {
		if (!hasPrevious()) {
			return null;
		}
		--position;
		// Each cursor move is persisted immediately.
		save();
		return current();
	}

	public synchronized @Nullable Entry forward() {
		if (!hasNext()) {
			return null;
		}
		++position;
		save();
		return current();
	}

	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * If the current entry is a book, moves to the nearest earlier non-book entry; when there is
	 * none, inserts the fallback at the start (or returns null without a fallback). Otherwise the
	 * current entry is returned unchanged.
	 */
	public synchronized @Nullable Entry leaveBook(@Nullable Entry bookFallback) {
		Entry current = current();
		if (current == null || !isBook(current)) {
			return current;
		}
		// Searches backwards from the entry before the current one for the nearest non-book entry.
		for (int i = position - 1; i >= 0; --i) {
			Entry entry = entries.get(i);
			if (!isBook(entry)) {
				position = i;
				save();
				return entry;
			}
		}
		if (bookFallback == null) {
			return null;
		}
		entries.add(0, bookFallback);
		// Trimming from the far end keeps the cap of 100 without losing the fallback just inserted
		// at index 0.
		if (entries.size() > 100) {
			entries.remove(entries.size() - 1);
		}
		position = 0;
		save();
		return bookFallback;
	}

	public synchronized int getPosition() {
		return position;
	}

	public synchronized void remove(@Nullable Entry entry) {
		if (entry != null) {
			// Equality is by type and key, so every entry for that location is removed, whatever
			// its data.
			removeMatching(entry::equals);
		}
	}

	public synchronized void replaceCurrent(@Nullable Entry entry) {
		if (entry == null) {
			return;
		}
		// With no current entry, the replacement behaves like a normal push.
		if (position < 0) {
			push(entry);
			return;
		}
		entries.set(position, entry);
		// Replacing the current entry also drops all forward entries after it.
		while (entries.size() > position + 1) {
			entries.remove(entries.size() - 1);
		}
		save();
	}

	public synchronized void push(@Nullable Entry entry) {
		if (entry == null) {
			return;
		}
		// Re-pushing the current location (same type and key) only refreshes its stored data and
		// keeps the forward entries.
		if (entry.equals(current())) {
			entries.set(position, entry);
			save();
			return;
		}
		// Truncates the forward history; when position is -1 this empties the whole list before
		// adding.
		while (entries.size() > position + 1) {
			entries.remove(entries.size() - 1);
		}
		entries.add(entry);
		// Drops the oldest entry on overflow: pushing onto 100 entries gives 101, index 0 is
		// removed, and position becomes 99.
		if (entries.size() > 100) {
			entries.remove(0);
		}
		position = entries.size() - 1;
		save();
	}

	public enum EntryType {
		HOME,
		SHELF,
		CATALOG,
		CATALOGUES,
		LOCAL_BOOK,
		NETWORK_BOOK,
		SEARCH,
		LOCAL_SEARCH
	}

	/**
	 * One history location, identified only by type and key; data carries extra values that equals
	 * and hashCode ignore.
	 */
	public static final class Entry {
		public final EntryType type;
		public final String key;
		private final JSONObject data;

		public Entry(@NonNull EntryType type, @NonNull String key) {
			this(type, key, new JSONObject());
		}

		public Entry(@NonNull EntryType type, @NonNull String key, @Nullable JSONObject data) {
			this.type = Objects.requireNonNull(type);
			this.key = Objects.requireNonNull(key);
			this.data = data != null ? data : new JSONObject();
		}

		/**
		 * Returns null for a missing object, missing fields or an unknown type name, so callers
		 * can skip bad records.
		 */
		static @Nullable Entry fromJson(@Nullable JSONObject value) {
			if (value == null) {
				return null;
			}
			try {
				return new Entry(EntryType.valueOf(value.getString("type")),
						value.getString("key"), value.optJSONObject("data"));
			} catch (IllegalArgumentException | JSONException e) {
				return null;
			}
		}

		/**
		 * Returns a copy made by serialising and re-parsing, so changes to the result never reach
		 * this entry's data.
		 */
		public JSONObject getData() {
			try {
				return new JSONObject(data.toString());
			} catch (JSONException e) {
				return new JSONObject();
			}
		}

		public long getLong(@NonNull String name, long defaultValue) {
			return data.optLong(name, defaultValue);
		}

		/**
		 * Returns an empty string when the name is absent.
		 */
		public String getString(@NonNull String name) {
			return data.optString(name, "");
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject()
					.put("type", type.name())
					.put("key", key)
					.put("data", data);
		}

		@Override
		public boolean equals(@Nullable Object value) {
			if (!(value instanceof Entry)) {
				return false;
			}
			Entry other = (Entry) value;
			return type == other.type && key.equals(other.key);
		}

		@Override
		public int hashCode() {
			return type.hashCode() * 31 + key.hashCode();
		}
	}

	private interface EntryFilter {
		boolean matches(@NonNull Entry entry);
	}
}
