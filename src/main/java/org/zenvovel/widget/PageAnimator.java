/*
 * Serves as the base for page turn animations on a ReaderWidget. Subclasses track touch and
 * movement state and report which side's page comes next. This class draws and fetches the current
 * and next pages from the owner's bitmap cache, keyed by the owner's page info for a PageSide.
 */
package org.zenvovel.widget;

import util.PageSide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class PageAnimator {
	protected final ReaderWidget owner;

	/**
	 * Tells whether a turn is idle, following the finger, or running on its own.
	 */
	public enum Movement {
		noMovement,
		manualMovement,
		autoMovement,
	}

	protected PageAnimator(final ReaderWidget widget) {
		owner = widget;
	}

	/**
	 * Every page drawing and lookup goes through the owner's bitmapCache, so subclasses only
	 * choose which side and where to draw it.
	 */
	private void drawPage(final PageSide direction, final Canvas canvas, final int x, final int y, final Paint paint) {
		owner.bitmapCache.drawCached(owner.getPageInfo(direction), canvas, x, y, paint);
	}

	protected abstract void drawAnimation(final Canvas canvas);

	protected void drawCurrentPage(final Canvas canvas, final int x, final int y, final Paint paint) {
		drawPage(PageSide.current, canvas, x, y, paint);
	}

	protected abstract void drawSlide(final Canvas canvas, final Bitmap before, final int lineWidth);

	/**
	 * The next page is whichever side the subclass's getNextPage currently reports.
	 */
	protected void drawNextPage(final Canvas canvas, final int x, final int y, final Paint paint) {
		drawPage(getNextPage(), canvas, x, y, paint);
	}

	protected final Bitmap getCurrentPageBitmap() {
		return owner.bitmapCache.getCached(owner.getPageInfo(PageSide.current));
	}

	protected final Bitmap getNextPageBitmap() {
		return owner.bitmapCache.getCached(owner.getPageInfo(getNextPage()));
	}

	public abstract void prepareAnimation();

	protected abstract void resetState();

	public abstract Movement getMovementType();

	public abstract void onTouchStart(final int x, final int y);

	public abstract void onTouchMove(final int x, final int y);

	public abstract void onTouchEnd(final int x, final int y);

	/**
	 * Both drawNextPage and getNextPageBitmap use this value.
	 */
	public abstract PageSide getNextPage();

	public abstract PageSide getPageAt(final int touchX, final int touchY);

	public abstract void setPage(final PageSide direction);

	public abstract void onAnimationFinished();
}
