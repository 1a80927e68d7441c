package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import settings.ContentConfigStore;
import settings.StringListSetting;

/**
 * The catalog search queries, newest first, in the same stored list that the bookshelf search box
 * suggests from. A query searched again moves to the front (case is ignored); 25 are kept.
 */
final class SearchHistory {
	private static final int MAX_SIZE = 25;
	private static volatile SearchHistory ourInstance;

	private final StringListSetting mySetting;

	private SearchHistory(Context context) {
		mySetting = ContentConfigStore.getInstance(context)
			.newStringListSetting("libraryView", "searchHistory", Collections.emptyList(), "\n");
	}

	static SearchHistory get(Context context) {
		if (ourInstance == null) {
			synchronized (SearchHistory.class) {
				if (ourInstance == null) {
					ourInstance = new SearchHistory(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	synchronized void add(String query) {
		final String trimmed = query != null ? query.trim() : "";
		if (trimmed.isEmpty()) {
			return;
		}
		final List<String> values = new ArrayList<>(items());
		values.removeIf(value -> value.equalsIgnoreCase(trimmed));
		values.add(0, trimmed);
		if (values.size() > MAX_SIZE) {
			values.subList(MAX_SIZE, values.size()).clear();
		}
		mySetting.setList(values);
	}

	synchronized List<String> items() {
		final List<String> values = new ArrayList<>();
		for (Object value : mySetting.getList()) {
			values.add(String.valueOf(value));
		}
		return values;
	}
}
