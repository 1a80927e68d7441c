/*
 * Adapts the plugin reader's ReaderWidget to the shared PageTurn, which does the tracking and
 * drawing. Touch start, move and end, page requests and frames are forwarded to the one turn this
 * object owns. The turn calls back through the Host methods for sizes, page bitmaps, dimming,
 * speed and repaints. The movement type is read from the turn's state. A turn that reaches its end
 * is handed to the widget through setPage, and its last frame stays until prepareAnimation or
 * onAnimationFinished resets it.
 */
package animation;

import util.PageSide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.PageAnimator;
import org.zenvovel.widget.ReaderWidget;

import paging.PageTurningSettings;

/**
 * The page-turn animation of the plugin reader's ReaderWidget, in any of the AnimationType styles.
 */
final class WidgetPageAnimation extends PageAnimator implements PageTurn.Host {
	private final PageTurn turn;

	WidgetPageAnimation(ReaderWidget widget, AnimationType type) {
		super(widget);
		turn = new PageTurn(this, type);
	}

	@Override
	protected void drawAnimation(Canvas canvas) {
		turn.draw(canvas);
	}

	/**
	 * Draws the footer bitmap at the given top.
	 */
	@Override
	protected void drawSlide(Canvas canvas, Bitmap before, int lineWidth) {
		// A null bitmap draws nothing.
		turn.drawFooter(canvas, before, lineWidth);
	}

	/**
	 * Readies the animation for the next turn once the widget has switched its pages.
	 */
	@Override
	public void prepareAnimation() {
		turn.reset();
	}

	@Override
	protected void resetState() {
		turn.refreshPaint();
	}

	@Override
	public Movement getMovementType() {
		switch (turn.getState()) {
			case manual:
				return Movement.manualMovement;
			case auto:
				return Movement.autoMovement;
			default:
				return Movement.noMovement;
		}
	}

	@Override
	public void onTouchStart(int x, int y) {
		turn.touchDown(x, y);
	}

	@Override
	public void onTouchMove(int x, int y) {
		turn.dragTo(x, y);
	}

	@Override
	public void onTouchEnd(int x, int y) {
		turn.release(x, y);
	}

	@Override
	public PageSide getNextPage() {
		return turn.nextPage();
	}

	@Override
	public PageSide getPageAt(int touchX, int touchY) {
		return turn.pageAt(touchX, touchY);
	}

	@Override
	public void setPage(PageSide direction) {
		// Null or the current side does nothing; with no animation type the turn ends inside this
		// call, and the widget's setPage runs before it returns.
		turn.turnTo(direction);
	}

	@Override
	public void onAnimationFinished() {
		turn.reset();
	}

	@Override
	public int getPageWidth() {
		return owner.getWidth();
	}

	@Override
	public int getPageHeight() {
		return owner.getMainAreaHeight();
	}

	@Override
	public Bitmap getPageBitmap(boolean adjacent) {
		// Adjacent means the page turned to, next or previous alike; a null bitmap leaves the
		// curl's flap with only its light back.
		return adjacent ? getNextPageBitmap() : getCurrentPageBitmap();
	}

	@Override
	public void drawPageAt(boolean adjacent, Canvas canvas, int x, int y, Paint paint) {
		if (adjacent) {
			drawNextPage(canvas, x, y, paint);
		} else {
			drawCurrentPage(canvas, x, y, paint);
		}
	}

	@Override
	public void applyDimming(Paint paint) {
		owner.setDimmingForPaint(paint);
	}

	@Override
	public int getSpeed() {
		return PageTurningSettings.get(owner.getContext()).animationSpeed.getInt();
	}

	@Override
	public void repaint() {
		owner.postInvalidate();
	}

	@Override
	public void onTurnCompleted(PageSide side) {
		owner.setPage(side);
	}
}
