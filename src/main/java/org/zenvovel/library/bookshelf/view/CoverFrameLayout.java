/*
 * Sizes a frame of one or two cover images so that its height follows the cover's shape at the
 * given width. onMeasure takes the height-to-width ratio of the first visible cover drawable,
 * capped at 1.55, and multiplies it by the width. It then measures the children at exactly that
 * height, unless setReservedHeight stored a nonzero height, which takes its place. A reserved
 * height shorter than the computed one switches the covers to crop to width, and any width change
 * clears the reservation.
 */
package org.zenvovel.library.bookshelf.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.zenvovel.library.bookshelf.ViewIds;

public final class CoverFrameLayout extends FrameLayout {
	/**
	 * Width from the previous measure pass, kept only to detect a width change.
	 */
	private int lastWidth;
	/**
	 * Zero means no reservation, so the computed cover height is used.
	 */
	private int reservedHeight;

	public CoverFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// height-to-width ratio of the first visible cover, never above the standard one
	private float getCoverAspectRatio() {
		// For example, a 100x200 drawable (ratio 2.0) is capped to 1.55, while a 100x140 drawable
		// keeps 1.4.
		final float standardRatio = 1.55f;
		
		float reference =
			getImageAspectRatio((ImageView)findViewById(ViewIds.cover));
		if (reference > 0) {
			return Math.min(standardRatio, reference);
		}
		
		reference =
			getImageAspectRatio((ImageView)findViewById(ViewIds.secondaryCover));
		if (reference > 0) {
			return Math.min(standardRatio, reference);
		}
		
		return standardRatio;
	}

	/**
	 * Returns 0 for a missing, invisible or gone view and for a drawable without a positive
	 * intrinsic size; callers read 0 as "no reference".
	 */
	private static float getImageAspectRatio(ImageView image) {
		if (image == null || image.getVisibility() != View.VISIBLE) {
			return 0f;
		}
		
		final Drawable drawable = image.getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return 0f;
		}
		
		return (float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth();
	}

	private int computeHeight(int width) {
		final float aspectRatio = getCoverAspectRatio();
		return Math.round((float)width * aspectRatio);
	}

	private static void setImageCropToWidth(ImageView image, boolean value) {
		if (image instanceof BottomFitImageView) {
			((BottomFitImageView)image).setCropToWidth(value);
		}
	}

	private void setCropToWidth(boolean value) {
		setImageCropToWidth((ImageView)findViewById(ViewIds.cover), value);
		setImageCropToWidth((ImageView)findViewById(ViewIds.secondaryCover), value);
	}

	public int getCoverHeight() {
		// Uses the measured width until layout assigns one, and always ignores the reserved
		// height.
		return computeHeight(getWidth() > 0 ? getWidth() : getMeasuredWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (lastWidth != availableWidth) {
			lastWidth = availableWidth;
			reservedHeight = 0;
		}

		final int coverHeight = computeHeight(availableWidth);
		final int cellHeight = reservedHeight > 0 ? reservedHeight : coverHeight;
		// For example, with a reserved height of 280 and a computed height of 310 at width 200,
		// the cell is 280 tall and the images crop to width.
		setCropToWidth(reservedHeight > 0 && coverHeight > reservedHeight);
		super.onMeasure(widthMeasureSpec,
			MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
	}

	public void setReservedHeight(int height) {
		if (reservedHeight != height) {
			reservedHeight = height;
			requestLayout();
		}
	}
}
