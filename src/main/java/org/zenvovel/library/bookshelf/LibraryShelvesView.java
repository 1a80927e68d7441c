/*
 * Lays out the shelf list as a grid of one or two columns. Items of view type 0 are headings that
 * span the whole row and draw a divider on each side of their text. onMeasure chooses the span
 * count from the width, and the span-size lookup and item decoration read that count back through
 * static accessors. The decoration adds spacing only around non-heading items, using dimension
 * resources read at construction.
 */
package org.zenvovel.library.bookshelf;

import androidx.core.view.ViewCompat;

import org.zenvovel.md.MdThemeUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class LibraryShelvesView extends RecyclerView {
	/**
	 * Field initializers run after the RecyclerView constructor, so resources are already
	 * available here.
	 */
	private final int sidePadding = getDimensionPixel(BookshelfDimens.sidePadding);
	private final int itemSpacing = getDimensionPixel(BookshelfDimens.itemSpacing);
	private final int verticalGap = getDimensionPixel(BookshelfDimens.verticalGap);
	private final int headerInset = getDimensionPixel(BookshelfDimens.headerInset);
	private final GridLayoutManager gridLayoutManager;

	public LibraryShelvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridLayoutManager = new GridLayoutManager(context, 1);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// view type 0 is a heading that takes the whole row
					return (getAdapter().getItemViewType(position) == 0) ? getGridLayoutManager(LibraryShelvesView.this).getSpanCount() : 1;
				}
			});
		setLayoutManager(gridLayoutManager);
		setItemAnimator(null);
		addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					int adapterPosition = parent.getChildAdapterPosition(view);
					// Headings and views without an adapter position get no offsets.
					if (adapterPosition != RecyclerView.NO_POSITION && getAdapter().getItemViewType(adapterPosition) != 0) {
						GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
						int itemSpacing = getItemSpacing(LibraryShelvesView.this);
						// Each item gets itemSpacing on both sides, and sidePadding is added at
						// the start of the first column and the end of the last; with one span,
						// both paddings go on the same item.
						int start = itemSpacing + (lp.getSpanIndex() == 0 ?getSidePadding(LibraryShelvesView.this) : 0);
						int end = itemSpacing + (lp.getSpanIndex() == getGridLayoutManager(LibraryShelvesView.this).getSpanCount() - 1 ? getSidePadding(LibraryShelvesView.this) : 0);
						// In RTL the start is on the right, so start and end swap sides.
						boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
						outRect.set(
							rtl ? end : start,
							getVerticalGap(LibraryShelvesView.this),
							rtl ? start : end,
							getVerticalGap(LibraryShelvesView.this));
					}
				}
			});
	}

	/**
	 * Static accessors through which the span-size lookup and decoration read this view's fields.
	 */
	static int getItemSpacing(LibraryShelvesView view) {
		return view.itemSpacing;
	}

	static GridLayoutManager getGridLayoutManager(LibraryShelvesView view) {
		return view.gridLayoutManager;
	}

	static int getSidePadding(LibraryShelvesView view) {
		return view.sidePadding;
	}

	static int getVerticalGap(LibraryShelvesView view) {
		return view.verticalGap;
	}

	private int getDimensionPixel(int resId) {
		return getResources().getDimensionPixelSize(resId);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int availableWidth = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
		// Two columns unless the width left after side padding is below twice (headerInset + 2 *
		// itemSpacing); e.g. with inset 40, spacing 8, side 16 the threshold is 112, so 300px (268
		// left) gives 2 and 120px (88 left) gives 1.
		int spanCount = availableWidth - sidePadding * 2 < 2 * (headerInset + itemSpacing * 2) ? 1 : 2;
		if (spanCount != gridLayoutManager.getSpanCount()) {
			gridLayoutManager.setSpanCount(spanCount);
			// Offsets depend on span index and count, so they are recomputed when the count
			// changes.
			invalidateItemDecorations();
		}
		// The count is set before super.onMeasure so this pass already lays out with it.
		super.onMeasure(widthSpec, heightSpec);
	}

	public static final class Heading extends AppCompatTextView {
		private final Paint dividerPaint = new Paint();
		/**
		 * The gap is 10dp, and the thickness is 1dp rounded to at least one pixel.
		 */
		private final int lineGap = Math.round(10f * getResources().getDisplayMetrics().density);
		private final int lineThickness = Math.max(1, Math.round(getResources().getDisplayMetrics().density));

		public Heading(Context context, AttributeSet attrs) {
			super(context, attrs);
			dividerPaint.setColor(MdThemeUtils.resolveColorAttr(context, android.R.attr.textColorPrimary));
			// Scales the alpha by 0.45/0.8 = 0.5625; an opaque colour becomes round(255 * 0.5625)
			// = 143.
			dividerPaint.setAlpha(Math.round(dividerPaint.getAlpha() * 0.45f / 0.8f));
			ViewCompat.setAccessibilityHeading(this, true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (getLayout() != null) {
				float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
				// Uses only the first text line's width, capped at the content width.
				float halfTextWidth = Math.min(getLayout().getLineWidth(0), getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
				int lineTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - lineThickness) / 2;
				float leftLineEnd = centerX - halfTextWidth - lineGap;
				// The lines sit symmetrically around the content centre, so room on the left means
				// room on the right, and both are drawn or neither.
				if (leftLineEnd > getPaddingLeft()) {
					canvas.drawRect(getPaddingLeft(), lineTop, leftLineEnd, lineTop + lineThickness, dividerPaint);
					canvas.drawRect(centerX + halfTextWidth + lineGap, lineTop, getWidth() - getPaddingRight(), lineTop + lineThickness, dividerPaint);
				}
			}
			// Text is drawn after the lines, on top of them.
			super.onDraw(canvas);
		}
	}

}
