/*
 * Tracks the library list's scroll position as the first visible item plus its pixel offset, and
 * saves it as JSON for each library type. While active is set, a restore is in progress:
 * loadScroll reads the saved state and restoreScroll jumps to it. The first layout with no pending
 * adapter updates clears active, and the scroll and layout listeners then resume updating the
 * anchor. A user drag also ends a restore. The anchor is written to the store when scrolling goes
 * idle, and before the store is switched or dropped.
 */
package org.zenvovel.library.bookshelf;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the library's scroll position current, as an item anchor sensitive to layout changes.
 */
final class LibraryScrollState {
	private final RecyclerView recyclerView;
	private final IntSupplier itemCount;
	private StringSetting stateStore;
	private int position;
	private int offset;
	/**
	 * Item count recorded with the anchor; after loading it is at least position + 1.
	 */
	private int count;
	/**
	 * Set by loadScroll and reset, and cleared by a settled layout or a drag; while it is set the
	 * anchor stays fixed and getCount returns 0.
	 */
	private boolean active;
	private boolean pendingScroll;

	LibraryScrollState(RecyclerView recyclerView) {
		// Reads the count from whichever adapter is attached at the moment an anchor is taken.
		this(recyclerView, () -> recyclerView.getAdapter().getItemCount());
	}

	LibraryScrollState(RecyclerView recyclerView, IntSupplier itemCount) {
		this.recyclerView = recyclerView;
		this.itemCount = itemCount;

		final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					// The user has taken control; drop any pending restore.
					active = false;
					pendingScroll = false;
				}
				// Runs on every state change, so an anchor is taken as soon as a drag has cleared
				// active.
				LibraryScrollState.this.computeAnchor();
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					LibraryScrollState.this.saveScroll();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Callbacks with zero deltas have not moved the list, so they are skipped.
				if (dx == 0 && dy == 0) {
					return;
				}
				LibraryScrollState.this.computeAnchor();
			}
		};
		final View.OnLayoutChangeListener layoutListener =
			(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> onLayoutChanged(recyclerView, view, left, top, right,
				bottom,
				oldLeft, oldTop, oldRight, oldBottom);
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.addOnLayoutChangeListener(layoutListener);
	}

	void reset() {
		// Saves the current anchor before the store is dropped; from then until loadScroll sets a
		// new store, nothing is saved or anchored.
		saveScroll();
		stateStore = null;
		active = true;
		pendingScroll = false;
		recyclerView.stopScroll();
	}

	boolean isActive() {
		return active;
	}

	int getCount() {
		return active ? count : 0;
	}

	void restoreScroll() {
		if (!active || recyclerView.getAdapter() == null) {
			return;
		}
		final int totalCount = recyclerView.getAdapter().getItemCount();
		if (totalCount == 0) {
			return;
		}
		// Marks the jump so that the next layout without pending adapter updates ends the restore.
		pendingScroll = true;
		// Clamps the position to the last item; for example, saved position 40 with 25 items
		// scrolls to 24 with the saved offset.
		getLayoutManager().scrollToPositionWithOffset(Math.min(position, totalCount - 1), offset);
	}

	void saveScroll() {
		if (stateStore != null) {
			try {
				// Stored in the form {"position":12,"offset":-30,"count":40}.
				stateStore.setString(new JSONObject()
					.put("position", position)
					.put("offset", offset)
					.put("count", count)
					.toString());
			} catch (JSONException ignored) {
				// Ignore state that cannot be serialized.
			}
		}
	}

	void loadScroll(String libraryType) {
		// Saves the previous library's anchor under its own key before the store is switched.
		saveScroll();
		stateStore = ContentConfigStore
			.getInstance(recyclerView.getContext())
			.newStringSetting("libraryView", "scroll:" + libraryType, "");
		active = true;
		pendingScroll = false;
		recyclerView.stopScroll();
		// Fallback taken from the app-wide scroll state and clamped to 0; it is kept if the stored
		// text cannot be parsed.
		position = Math.max(
			0,
			AppComponent.scrollStateFor(recyclerView.getContext(), libraryType).getPosition());
		offset = 0;
		count = position + 1;
		try {
			final JSONObject scroll = new JSONObject(stateStore.getString());
			position = Math.max(0, scroll.optInt("position", 0));
			offset = scroll.optInt("offset", 0);
			// The count never falls below position + 1; for example, saved position 9 with count 5
			// gives 10.
			count = Math.max(position + 1, scroll.optInt("count", 0));
		} catch (JSONException ignored) {
			// Malformed saved state: keep the defaults.
		}
	}

	private LinearLayoutManager getLayoutManager() {
		// The list must use a LinearLayoutManager or a subclass of it; any other manager fails
		// this cast.
		return (LinearLayoutManager) recyclerView.getLayoutManager();
	}

	private void onLayoutChanged(
		RecyclerView recyclerView,
		View view,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom) {
		// A layout with no pending adapter updates ends the restore, and anchoring resumes.
		if (pendingScroll && !recyclerView.hasPendingAdapterUpdates()) {
			pendingScroll = false;
			active = false;
		}
		computeAnchor();
	}

	private void computeAnchor() {
		// The anchor is not taken without a store, during a restore, while hidden, or while adapter updates are
		// true.
		if (stateStore == null
			|| active
			|| !recyclerView.isShown()
			|| recyclerView.hasPendingAdapterUpdates()) {
			return;
		}
		final LinearLayoutManager layoutManager = getLayoutManager();
		final int firstVisible = layoutManager.findFirstVisibleItemPosition();
		final View view = recyclerView.getLayoutManager().findViewByPosition(firstVisible);
		if (firstVisible == RecyclerView.NO_POSITION || view == null) {
			return;
		}
		position = firstVisible;
		final OrientationHelper orientationHelper = OrientationHelper
			.createOrientationHelper(layoutManager, layoutManager.getOrientation());
		// Measure from the other side when the layout direction is flipped.
		final boolean referenceFromEnd = layoutManager.getReverseLayout();
		final boolean rtl = layoutManager.getOrientation() == RecyclerView.HORIZONTAL
			&& recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		// Example: with top padding 16 and the first item's decorated top at 6, the offset is -10,
		// which scrollToPositionWithOffset uses to put the item back in the same place. Reverse
		// layouts and RTL horizontal lists measure from the end instead, and when both apply they
		// cancel out.
		offset = referenceFromEnd ^ rtl
			? orientationHelper.getEndAfterPadding() - orientationHelper.getDecoratedEnd(view)
			: orientationHelper.getDecoratedStart(view) - orientationHelper.getStartAfterPadding();
		// The count is read together with the anchor, so both describe the same layout.
		count = itemCount.getAsInt();
	}
}
