/*
 * Base for page-turn animations bound to one PageView. It draws the current page, and the page
 * named by getNextPage, through the view's bitmap cache and page renderers, or hands out those
 * cached bitmaps. Subclasses supply the touch lifecycle (down, drag, move, stop), background and
 * footer drawing, the target page and the Movement state.
 */
package org.zenvovel.widget;

import util.PageSide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AnimationProvider {
	/**
	 * PageView checks for noMovement before it lets the footer claim a touch-down.
	 */
	public enum Movement {
		noMovement,
		manualMovement,
		autoMovement,
	}

	protected final PageView pageView;

	protected AnimationProvider(PageView pageview) {
		this.pageView = pageview;
	}

	private void drawPage(PageSide pageSide, Canvas canvas, int offsetX, int offsetY, Paint paint) {
		pageView.bitmapCache.drawPageBitmap(pageView.getPageRenderer(pageSide), canvas, offsetX, offsetY, paint);
	}

	protected void drawCurrentPage(Canvas canvas, int offsetX, int offsetY, Paint paint) {
		drawPage(PageSide.current, canvas, offsetX, offsetY, paint);
	}

	protected void drawAdjacentPage(Canvas canvas, int offsetX, int offsetY, Paint paint) {
		// The adjacent page follows getNextPage, so the subclass decides which side is drawn next
		// to the current one.
		drawPage(getNextPage(), canvas, offsetX, offsetY, paint);
	}

	protected final Bitmap getCurrentBitmap() {
		return pageView.bitmapCache.getBitmap(pageView.getPageRenderer(PageSide.current));
	}

	protected final Bitmap getAdjacentBitmap() {
		return pageView.bitmapCache.getBitmap(pageView.getPageRenderer(getNextPage()));
	}

	public abstract void start();
	protected abstract void drawBackground(Canvas canvas);

	protected abstract void drawFooter(Canvas canvas, Bitmap bmp, int y);
	public abstract Movement getMovement();
	public abstract void onTouchDown(int x, int y);
	protected abstract void resetState();
	public abstract void onDrag(int x, int y);
	public abstract void setPage(PageSide page);
	public abstract void onMove(int x, int y);

	public abstract PageSide getNextPage();
	public abstract PageSide getPageAt(int x, int y);
	public abstract void stop();
}
