/*
 * Lays out its children in a row only when the layout was declared horizontal and the screen is
 * low, wide and roomy enough; otherwise it stacks them vertically. On each measure pass it chooses
 * the orientation, gives each child a layout params copy derived from that child's original
 * params, and caps its own width. The width cap comes from maxWidth, or 320dp when that is not
 * set.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ReadinoActionsLayout extends LinearLayout {
	/**
	 * Keyed by identity so each child maps to its own first-seen params, which serve as the base
	 * in every later pass.
	 */
	private final Map<View, LayoutParams> paramsByChild = new IdentityHashMap<>();
	/**
	 * Field initializers run after super(context, attrs), so this records the orientation from
	 * XML; later setOrientation calls do not change it.
	 */
	private final boolean horizontal = getOrientation() == HORIZONTAL;
	private final int maxChildWidth;

	public ReadinoActionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth});
		// With a density of 2 and no maxWidth, the default is round(320 * 2) = 640 px.
		maxChildWidth = typedArray.getDimensionPixelSize(0, Math.round(320f * getResources().getDisplayMetrics().density));
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Configuration config = getResources().getConfiguration();
		float density = getResources().getDisplayMetrics().density;
		// This is the width available for the children once padding is removed.
		int contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// At a density of 2 the gap is 24 px.
		int gap = Math.round(12f * density);
		int visibleChildren = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChildAt(index).getVisibility() != GONE) {
				visibleChildren++;
			}
		}
		// Side by side only on low, wide screens where every visible child gets enough room.
		boolean horizontal = this.horizontal
			&& MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
			&& config.screenHeightDp <= 480
			&& contentWidth >= 600f * density
			&& contentWidth - (visibleChildren - 1) * gap >= visibleChildren * 240 * density * Math.max(1f, config.fontScale);

		// For example, at density 2 with fontScale 1 and three visible children, the row needs
		// content width of at least 1200 and 1440 + 2 * 24 = 1488 px, so 1488 px decides.
		setOrientation(horizontal ? HORIZONTAL : VERTICAL);
		int childIndex = 0;
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			LayoutParams cachedParams = paramsByChild.get(child);
			if (cachedParams == null) {
				cachedParams = new LayoutParams((LayoutParams) child.getLayoutParams());
				paramsByChild.put(child, cachedParams);
			}
			// Each pass starts from a fresh copy of the original params, so switching back to
			// vertical restores the child's own width, weight and margins.
			LayoutParams params = new LayoutParams(cachedParams);
			if (horizontal) {
				params.width = 0;
				params.weight = 1f;
				params.topMargin = params.bottomMargin = 0;
				// childIndex counts only visible children, so the first visible child gets no
				// leading gap even if GONE children come before it.
				params.setMarginStart(childIndex == 0 ? 0 : gap);
				params.setMarginEnd(0);
			}
			LayoutParams current = (LayoutParams) child.getLayoutParams();
			// setLayoutParams requests a new layout, so params are replaced only when a compared
			// field differs; otherwise each measure would schedule another.
			if (current.width != params.width
				|| current.weight != params.weight
				|| current.topMargin != params.topMargin
				|| current.bottomMargin != params.bottomMargin
				|| current.getMarginStart() != params.getMarginStart()
				|| current.getMarginEnd() != params.getMarginEnd()) {
				child.setLayoutParams(params);
			}
			if (child.getVisibility() != GONE) {
				childIndex++;
			}
		}

		// With three children at 640 px and 24 px gaps, the horizontal width is 640 * 3 + 24 * 2 =
		// 1968 px, before padding.
		int measuredContentWidth = horizontal
			? maxChildWidth * visibleChildren + gap * Math.max(0, visibleChildren - 1)
			: maxChildWidth;
		int measuredWidth = measuredContentWidth + getPaddingLeft() + getPaddingRight();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Horizontal mode requires a width mode other than UNSPECIFIED, so a row is always clamped
		// to the width the parent offers.
		if (widthMode != MeasureSpec.UNSPECIFIED) {
			measuredWidth = Math.min(measuredWidth, MeasureSpec.getSize(widthMeasureSpec));
		}
		// UNSPECIFIED becomes AT_MOST, so the computed width acts as the upper bound.
		super.onMeasure(
			View.MeasureSpec.makeMeasureSpec(measuredWidth, widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : widthMode),
			heightMeasureSpec
		);
	}
}
