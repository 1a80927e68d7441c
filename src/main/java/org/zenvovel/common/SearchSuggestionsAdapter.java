/*
 * Supplies dropdown search suggestions from a stored newline-separated list of past queries. The
 * adapter starts with an empty cursor, and each filter request rebuilds a cursor of the stored
 * queries that contain the typed text, ignoring case. addToHistory writes a query to the front of
 * the same setting, capped at 25 entries.
 */
package org.zenvovel.common;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.cursoradapter.widget.CursorAdapter;
import settings.ContentConfigStore;
import settings.StringListSetting;

public final class SearchSuggestionsAdapter extends CursorAdapter {
	/**
	 * CursorAdapter requires an "_id" column; "query" holds the suggestion text.
	 */
	private static final String[] COLUMNS = {"_id", "query"};

	private final LayoutInflater inflater;
	private final StringListSetting history;

	public SearchSuggestionsAdapter(@NonNull Context context, @NonNull String group,
	                                @NonNull String name) {
		this(context, ContentConfigStore.getInstance(context)
				.newStringListSetting(group, name, Collections.emptyList(), "\n"));
	}

	private SearchSuggestionsAdapter(@NonNull Context context, @NonNull StringListSetting history) {
		// The initial query is empty, so the first cursor has no rows; false turns off automatic
		// requery.
		super(context, buildCursor(history.getList(), ""), false);
		inflater = LayoutInflater.from(context);
		this.history = history;
		// Each filter request reads the current history, so queries added later appear without
		// rebuilding the adapter.
		setFilterQueryProvider(SearchSuggestionsAdapter.this::filterCursor);
	}

	public static boolean sameIgnoreCase(@NonNull String left, @NonNull String right) {
		return left.equalsIgnoreCase(right);
	}

	/**
	 * Trims and lowercases the query in the default locale and keeps stored values that contain
	 * it; a blank query yields no rows rather than all of them. For example, "cat" matches
	 * "Catalog tips" and "wildcat".
	 */
	private static Cursor buildCursor(@NonNull List<String> values, @Nullable CharSequence query) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		String cleanQuery = query != null ? query.toString().trim().toLowerCase(Locale.getDefault())
				: "";
		if (cleanQuery.length() == 0) {
			return cursor;
		}
		long index = 0;
		for (String value : values) {
			String normalized = value.toLowerCase(Locale.getDefault());
			if (normalized.contains(cleanQuery)) {
				// _id counts matching rows, not positions in the stored history.
				cursor.addRow(new Object[]{index++, value});
			}
		}
		return cursor;
	}

	private Cursor filterCursor(CharSequence query) {
		return buildCursor(history.getList(), query);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow("query"));
	}

	@Override
	public void bindView(View view, Context ignored, Cursor cursor) {
		TextView text = view.findViewById(android.R.id.text1);
		text.setText(cursor.getString(cursor.getColumnIndexOrThrow("query")));
	}

	@Override
	public View newView(Context ignored, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	}

	@Nullable
	public String getItemText(int position) {
		Cursor cursor = getCursor();
		// Returns null when there is no cursor or the position is out of range.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return null;
		}
		return cursor.getString(cursor.getColumnIndexOrThrow("query"));
	}

	public void addToHistory(@NonNull String query) {
		ArrayList<String> values = new ArrayList<>(history.getList());
		// Drop case-insensitive duplicates before putting the query first.
		values.removeIf(new CaseInsensitiveMatch(query));
		values.add(0, query);
		// Keeps only the 25 newest queries; for example, history [Foo, bar] plus "FOO" becomes
		// [FOO, bar].
		if (values.size() > 25) {
			values.subList(25, values.size()).clear();
		}
		history.setList(values);
	}
}
