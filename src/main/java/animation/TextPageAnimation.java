/*
 * Adapts the text reader's PageView to the shared PageTurn, which does the tracking and drawing.
 * Each view callback (touch down, moves, lift, page requests and frames) is forwarded to the one
 * turn this object owns. The turn calls back through the Host methods for sizes, bitmaps, dimming,
 * speed and repaints. Movement is read from the turn's state, and a finished turn is handed to the
 * view, which then resets it through start or stop.
 */
package animation;

import util.PageSide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.zenvovel.widget.AnimationProvider;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.PageView;

import paging.PageTurningSettings;

/**
 * The page-turn animation of the text reader's PageView, in any of the AnimationType styles.
 */
final class TextPageAnimation extends AnimationProvider implements PageTurn.Host {
	private final PageTurn turn;

	TextPageAnimation(PageView view, AnimationType type) {
		super(view);
		turn = new PageTurn(this, type);
	}

	/**
	 * Readies the animation for the next turn once the view has switched its pages.
	 */
	@Override
	public void start() {
		turn.reset();
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		turn.draw(canvas);
	}

	@Override
	protected void drawFooter(Canvas canvas, Bitmap bmp, int y) {
		turn.drawFooter(canvas, bmp, y);
	}

	@Override
	public Movement getMovement() {
		// Idle falls to the default branch and reports no movement.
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
	public void onTouchDown(int x, int y) {
		turn.touchDown(x, y);
	}

	@Override
	protected void resetState() {
		turn.refreshPaint();
	}

	/**
	 * The finger is lifted at x, y.
	 */
	@Override
	public void onDrag(int x, int y) {
		// Release keeps the shown page when the drag covered under a tenth of the width: on a 1080
		// px view, a 100 px drag gives 0.093 and springs back.
		turn.release(x, y);
	}

	@Override
	public void setPage(PageSide page) {
		turn.turnTo(page);
	}

	@Override
	public void onMove(int x, int y) {
		turn.dragTo(x, y);
	}

	@Override
	public PageSide getNextPage() {
		return turn.nextPage();
	}

	@Override
	public PageSide getPageAt(int x, int y) {
		return turn.pageAt(x, y);
	}

	@Override
	public void stop() {
		turn.reset();
	}

	@Override
	public int getPageWidth() {
		return pageView.getWidth();
	}

	@Override
	public int getPageHeight() {
		return pageView.getMainAreaHeight();
	}

	@Override
	public Bitmap getPageBitmap(boolean adjacent) {
		return adjacent ? getAdjacentBitmap() : getCurrentBitmap();
	}

	@Override
	public void drawPageAt(boolean adjacent, Canvas canvas, int x, int y, Paint paint) {
		if (adjacent) {
			drawAdjacentPage(canvas, x, y, paint);
		} else {
			drawCurrentPage(canvas, x, y, paint);
		}
	}

	@Override
	public void applyDimming(Paint paint) {
		pageView.setDimmingForPaint(paint);
	}

	@Override
	public int getSpeed() {
		return PageTurningSettings.get(pageView.getContext()).animationSpeed.getInt();
	}

	@Override
	public void repaint() {
		// PageTurn moves an auto turn on only inside draw, so each invalidation asks for the next
		// frame.
		pageView.postInvalidate();
	}

	@Override
	public void onTurnCompleted(PageSide side) {
		pageView.onPageSelected(side);
	}
}
