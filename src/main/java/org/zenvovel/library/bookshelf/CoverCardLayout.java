package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.zenvovel.library.bookshelf.view.CoverFrameLayout;

/**
 * Card that keeps its cover height equal to that of the visible sibling cards in a
 * {@link RecyclerView} sharing its span.
 *
 * <p>After each layout the card posts a pass that finds the largest cover height among those
 * siblings, reserves it in every one of them and collapses their text blocks. The measure pass then
 * sizes the card to the reserved cover height plus the rest of its content.
 */
public final class CoverCardLayout extends FrameLayout {
	/**
	 * Weak keys let an entry go once its RecyclerView is no longer otherwise reachable. The map is
	 * static, so every card in one list shares one tracker.
	 */
	private static final java.util.WeakHashMap<RecyclerView, HeightTracker> heightTrackers = new java.util.WeakHashMap<>();
	/**
	 * True while a reserve pass is posted, so repeated layouts before it runs queue only one pass.
	 */
	private boolean pendingLayout;
	/**
	 * Zero or less means nothing is reserved, and onMeasure keeps the default measurement.
	 */
	private int reservedCoverHeight;

	public static HeightTracker newHeightTracker(RecyclerView recyclerView) {
		return new HeightTracker();
	}

	public CoverCardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static int spanIndexOf(GridLayoutManager layoutManager, int position) {
		return layoutManager
			.getSpanSizeLookup()
			.getSpanIndex(position, layoutManager.getSpanCount());
	}

	/**
	 * Collapse the variable-height lower card block while sibling covers are being measured.
	 */
	private void collapseTextViews() {
		final View lowerBlock = findViewById(BookshelfResourceIds.resTextBlock);
		final TextView upperTitle = findViewById(BookshelfResourceIds.resTitle);
		final TextView lowerAuthor = findViewById(BookshelfResourceIds.resAuthor);
		final View spacer = findViewById(BookshelfResourceIds.resSpacer);
		boolean invalidated = false;
		// Each change is made only when needed. An unconditional layout request would lay the card
		// out again, post another reserve pass and loop.
		if (upperTitle.getMinLines() != 1) {
			upperTitle.setMinLines(1);
			invalidated = true;
		}
		if (upperTitle.getMinimumHeight() != 0) {
			upperTitle.setMinimumHeight(0);
			invalidated = true;
		}
		// An empty author line is hidden so it takes no height.
		lowerAuthor.setVisibility(TextUtils.isEmpty(lowerAuthor.getText()) ? View.GONE : View.VISIBLE);
		if (lowerAuthor.getMinimumHeight() != 0) {
			lowerAuthor.setMinimumHeight(0);
			invalidated = true;
		}
		if (spacer.getLayoutParams().height != 0) {
			// The params are changed in place, so the spacer needs its own layout request.
			spacer.getLayoutParams().height = 0;
			spacer.requestLayout();
			invalidated = true;
		}
		if (invalidated) {
			lowerBlock.requestLayout();
		}
	}

	/**
	 * For horizontal lists, return a cover height that is kept per RecyclerView in a weak map, so it
	 * stays stable while scrolling. Otherwise return the given height.
	 */
	private static int computeSharedHeight(
		RecyclerView recyclerView,
		RecyclerView.LayoutManager layoutManager,
		int naturalCoverHeight,
		int cardWidth) {
		if (!(layoutManager instanceof final LinearLayoutManager linearLayoutManager)) {
			return naturalCoverHeight;
		}
		if (linearLayoutManager.getOrientation() != LinearLayoutManager.HORIZONTAL) {
			return naturalCoverHeight;
		}
		// The tracker is created on first use for each RecyclerView.
		final var tracker = heightTrackers.computeIfAbsent(recyclerView, observedView -> new HeightTracker());
		// A different adapter resets the reserved height to 0, so this pass takes the natural
		// height.
		tracker.setAdapter(recyclerView.getAdapter());
		// The reserved height never shrinks while width and data stay the same. With 200 reserved,
		// 215 keeps 200 and 220 (200 * 1.1) replaces it.
		if (tracker.width != cardWidth) {
			// The card width changed: start over with the current height.
			tracker.width = cardWidth;
			tracker.reservedHeight = naturalCoverHeight;
		} else if (tracker.reservedHeight == 0 || naturalCoverHeight >= tracker.reservedHeight * 1.1f) {
			// Keep the reserved height unless the new one is at least 10% larger.
			tracker.reservedHeight = naturalCoverHeight;
		}
		return tracker.reservedHeight;
	}

	/**
	 * Height of the text view showing the given number of lines, including paddings and margins.
	 */
	private static int textBlockHeight(TextView textView, int lineCount) {
		final Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
		// The cast requires the text view's layout params to be MarginLayoutParams.
		final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
		final int fontTop = textView.getIncludeFontPadding() ? metrics.top : metrics.ascent;
		final int fontBottom = textView.getIncludeFontPadding() ? metrics.bottom : metrics.descent;
		// Example: with top -22, bottom 6, line height 24 and two lines, 28 + 24 = 52, before
		// paddings and margins.
		return fontBottom - fontTop
			+ (lineCount - 1) * textView.getLineHeight()
			+ textView.getCompoundPaddingTop()
			+ textView.getCompoundPaddingBottom()
			+ layoutParams.topMargin
			+ layoutParams.bottomMargin;
	}

	/**
	 * Reserve room for a two-line title and a one-line second text.
	 */
	private void updateMinHeight() {
		final View lowerBlock = findViewById(BookshelfResourceIds.resTextBlock);
		final TextView upperTitle = findViewById(BookshelfResourceIds.resTitle);
		final TextView lowerAuthor = findViewById(BookshelfResourceIds.resAuthor);
		if (upperTitle == null || lowerAuthor == null || lowerBlock == null) {
			return;
		}
		// Line counts are fixed, so short and long titles give the same lower block height.
		final int stableHeight =
			lowerBlock.getPaddingTop()
				+ lowerBlock.getPaddingBottom()
				+ textBlockHeight(upperTitle, 2)
				+ textBlockHeight(lowerAuthor, 1);
		lowerBlock.setMinimumHeight(Math.max(
			stableHeight,
			getResources().getDimensionPixelSize(BookshelfDimens.minTextBlockHeight)));
	}

	/**
	 * Reserve the largest cover height among the visible cards sharing this card's span.
	 */
	private void reserveCoverHeight() {
		// Cleared first so a layout caused by this pass can post the next one.
		pendingLayout = false;
		if (!(getParent() instanceof RecyclerView recyclerView)) {
			return;
		}
		if (!(recyclerView.getAdapter() instanceof CoverAdapter)) {
			return;
		}
		// Cards with no adapter position are left alone.
		int adapterPosition = recyclerView.getChildAdapterPosition(this);
		if (adapterPosition == RecyclerView.NO_POSITION) {
			return;
		}
		var layoutManager = recyclerView.getLayoutManager();
		var gridLayoutManager = layoutManager instanceof GridLayoutManager
			? (GridLayoutManager) layoutManager
			: null;
		// Outside a grid every card counts as column 0, so all visible cards are compared.
		int selfColumn = gridLayoutManager == null
			? 0
			: spanIndexOf(gridLayoutManager, adapterPosition);

		// The first loop finds the tallest cover. The second loop applies the shared height only
		// once that maximum is known.
		int naturalCoverHeight = 0;
		for (int index = 0; index < recyclerView.getChildCount(); index++) {
			var child = recyclerView.getChildAt(index);
			if (!(child instanceof CoverCardLayout)) {
				continue;
			}
			int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
			if (childAdapterPosition == RecyclerView.NO_POSITION) {
				continue;
			}
			if (gridLayoutManager != null
				&& spanIndexOf(gridLayoutManager, childAdapterPosition) != selfColumn) {
				continue;
			}
			var cover = (CoverFrameLayout) child.findViewById(BookshelfResourceIds.resCover);
			if (cover != null) {
				naturalCoverHeight = Math.max(naturalCoverHeight, cover.getCoverHeight());
			}
		}

		int reservedHeight = computeSharedHeight(
			recyclerView,
			layoutManager,
			naturalCoverHeight,
			getWidth());
		for (int index = 0; index < recyclerView.getChildCount(); index++) {
			var child = recyclerView.getChildAt(index);
			if (!(child instanceof CoverCardLayout card)) {
				continue;
			}
			int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
			if (childAdapterPosition == RecyclerView.NO_POSITION) {
				continue;
			}
			if (gridLayoutManager != null
				&& spanIndexOf(gridLayoutManager, childAdapterPosition) != selfColumn) {
				continue;
			}
			var cover = (CoverFrameLayout) child.findViewById(BookshelfResourceIds.resCover);
			if (cover != null) {
				// A cover is never reserved more than its own height.
				cover.setReservedHeight(Math.min(cover.getCoverHeight(), reservedHeight));
			}
			// Every matching card, this one included, gets the same height.
			card.setReservedCoverHeight(reservedHeight);
			card.collapseTextViews();
		}
	}

	private void setReservedCoverHeight(int reservedHeight) {
		// Layout is requested only on change, which keeps the layout and post cycle from
		// repeating.
		if (reservedCoverHeight != reservedHeight) {
			reservedCoverHeight = reservedHeight;
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!pendingLayout) {
			pendingLayout = true;
			// The pass runs after the current layout pass, when sibling cards have their sizes.
			post(this::reserveCoverHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set before measuring so the minimum is part of this measurement.
		updateMinHeight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (reservedCoverHeight <= 0) {
			return;
		}
		final View book = findViewById(BookshelfResourceIds.resBook);
		final CoverFrameLayout cover = findViewById(BookshelfResourceIds.resCover);
		if (book == null || cover == null) {
			return;
		}
		// Height of everything but the cover, plus the reserved cover height.
		final int coverDelta = book.getMeasuredHeight() - cover.getMeasuredHeight();
		final int expectedHeight = reservedCoverHeight + coverDelta;
		// Example: reserved 300, book 420, cover 280 gives 140 + 300 = 440, bounded by the height
		// spec.
		setMeasuredDimension(
			getMeasuredWidth(),
			View.resolveSizeAndState(expectedHeight, heightMeasureSpec, 0));
	}

	/**
	 * Marker for adapters whose cards take part in cover height sharing.
	 */
	interface CoverAdapter {
		// No methods.
	}

	/**
	 * State for one RecyclerView: the last card width and the reserved cover height. Both start at
	 * 0.
	 */
	static final class HeightTracker {
		RecyclerView.Adapter adapter;
		/**
		 * Only onChanged resets the height. Range notifications keep it.
		 */
		final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				// Data changed. Allow another measured cover to initialize the row height.
				reservedHeight = 0;
			}
		};
		int width;
		int reservedHeight;

		void setAdapter(RecyclerView.Adapter newAdapter) {
			if (adapter == newAdapter) {
				return;
			}
			// The old adapter is released before the new one is observed, so it can no longer
			// reset this tracker.
			if (adapter != null) {
				adapter.unregisterAdapterDataObserver(observer);
			}
			adapter = newAdapter;
			reservedHeight = 0;
			if (adapter != null) {
				adapter.registerAdapterDataObserver(observer);
			}
		}

		private HeightTracker() {
		}
	}
}
