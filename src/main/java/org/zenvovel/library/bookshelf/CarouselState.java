package org.zenvovel.library.bookshelf;

import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the scroll position of one shelf carousel under the key of the group it shows, so a
 * group scrolled sideways is found where it was left when its row is bound again.
 */
final class CarouselState {
	private static final Map<String, Parcelable> savedStates = new HashMap<>();

	private final RecyclerView view;
	private String key;

	CarouselState(RecyclerView view) {
		this.view = view;
	}

	void setKey(String key) {
		this.key = key;
	}

	/** Scrolls to the position saved for the key; a new key starts at the first card. */
	void restore() {
		final RecyclerView.LayoutManager manager = view.getLayoutManager();
		if (key == null || manager == null) {
			return;
		}
		final Parcelable state = savedStates.get(key);
		if (state != null) {
			manager.onRestoreInstanceState(state);
		} else {
			manager.scrollToPosition(0);
		}
	}

	/** Saves the position and lets go of the key. */
	void detach() {
		save();
		key = null;
	}

	/** Rebinds the visible cards, keeping the position. */
	void refresh() {
		save();
		if (view.getAdapter() != null) {
			view.getAdapter().notifyDataSetChanged();
		}
		restore();
	}

	private void save() {
		final RecyclerView.LayoutManager manager = view.getLayoutManager();
		if (key != null && manager != null) {
			final Parcelable state = manager.onSaveInstanceState();
			if (state != null) {
				savedStates.put(key, state);
			}
		}
	}
}
