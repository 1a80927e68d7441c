package animation;

import util.PageSide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;

import org.zenvovel.widget.AnimationType;

/**
 * The state and drawing of one page-turn animation, shared by the text reader's and the plugin
 * reader's animation classes. A turn is followed as a progress from 0 (the shown page) to 1 (the
 * page turned to); the finger sets it while dragging, the clock moves it on afterwards.
 */
final class PageTurn {
	/**
	 * What a turn needs from the view that shows it.
	 */
	interface Host {
		int getPageWidth();

		int getPageHeight();

		/**
		 * The cached bitmap of the shown page, or of the page being turned to; null while none is
		 * rendered.
		 */
		Bitmap getPageBitmap(boolean adjacent);

		void drawPageAt(boolean adjacent, Canvas canvas, int x, int y, Paint paint);

		void applyDimming(Paint paint);

		/**
		 * 1 (slowest) to 10.
		 */
		int getSpeed();

		void repaint();

		/**
		 * The page has been turned all the way to side; the host switches its pages and resets the
		 * animation.
		 */
		void onTurnCompleted(PageSide side);
	}

	enum State {
		idle,
		manual,
		auto,
	}

	/**
	 * A released drag shorter than this part of the width springs back.
	 */
	private static final float MIN_TURN = 0.1f;

	private final Host host;
	private final AnimationType type;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadowPaint = new Paint();
	private final Paint backPaint = new Paint();
	private final Path path = new Path();
	private final Matrix matrix = new Matrix();

	private State state = State.idle;
	private PageSide side;
	private int startX;
	private float progress;
	private float target;
	private boolean completed;
	private long lastFrame;

	PageTurn(Host host, AnimationType type) {
		this.host = host;
		this.type = type != null ? type : AnimationType.none;
		// The back of a curled page shows its print faintly through a light sheet.
		backPaint.setColor(0xaaffffff);
	}

	synchronized State getState() {
		return state;
	}

	/**
	 * Drops any movement; the shown page stays.
	 */
	synchronized void reset() {
		state = State.idle;
		side = null;
		progress = 0;
		target = 0;
		completed = false;
	}

	synchronized void touchDown(int x, int y) {
		reset();
		state = State.manual;
		startX = x;
	}

	synchronized void dragTo(int x, int y) {
		if (state != State.manual) {
			return;
		}
		final int dx = x - startX;
		if (dx != 0) {
			side = dx < 0 ? PageSide.next : PageSide.previous;
		}
		progress = Math.min(1f, Math.abs(dx) / (float) Math.max(1, host.getPageWidth()));
		host.repaint();
	}

	/**
	 * The finger is lifted: the page goes on to the side the drag points to, or back when the drag
	 * was too short.
	 */
	void release(int x, int y) {
		final PageSide done;
		synchronized (this) {
			if (state != State.manual) {
				return;
			}
			dragTo(x, y);
			final PageSide to = pageAt(x, y);
			if (to == PageSide.current || side == null) {
				target = 0;
			} else {
				side = to;
				target = progress >= MIN_TURN ? 1 : 0;
			}
			done = startAuto();
		}
		notifyCompleted(done);
	}

	/**
	 * Turns to side on its own, as a tap or a key asks.
	 */
	void turnTo(PageSide to) {
		if (to == null || to == PageSide.current) {
			return;
		}
		final PageSide done;
		synchronized (this) {
			reset();
			side = to;
			target = 1;
			done = startAuto();
		}
		notifyCompleted(done);
	}

	/**
	 * The host is told outside the lock, so it may reset the turn from any thread.
	 */
	private void notifyCompleted(PageSide side) {
		if (side != null) {
			host.onTurnCompleted(side);
		}
	}

	private PageSide startAuto() {
		state = State.auto;
		lastFrame = 0;
		if (type == AnimationType.none) {
			// No frames in between: the turn ends at once.
			progress = target;
			return finishIfDone();
		}
		host.repaint();
		return null;
	}

	/**
	 * While idle the side is not known yet, so the shown page is answered; during a drag the side
	 * is the one the finger moved toward from where it went down.
	 */
	synchronized PageSide pageAt(int x, int y) {
		if (state == State.idle) {
			return PageSide.current;
		}
		if (state == State.auto) {
			return side != null ? side : PageSide.current;
		}
		final int dx = x - startX;
		if (dx == 0) {
			return PageSide.current;
		}
		return dx < 0 ? PageSide.next : PageSide.previous;
	}

	synchronized PageSide nextPage() {
		return side != null ? side : PageSide.current;
	}

	/**
	 * Moves the auto movement on by the time since the last frame. Speed 1 turns a page in about
	 * 0.4 s, speed 10 in about 0.12 s.
	 */
	private PageSide step() {
		if (state != State.auto || completed) {
			return null;
		}
		final long now = SystemClock.uptimeMillis();
		final long elapsed = lastFrame == 0 ? 16 : Math.min(50, now - lastFrame);
		lastFrame = now;
		final float delta = elapsed * (0.002f + 0.0006f * Math.max(1, Math.min(10, host.getSpeed())));
		if (progress < target) {
			progress = Math.min(target, progress + delta);
		} else {
			progress = Math.max(target, progress - delta);
		}
		return finishIfDone();
	}

	/**
	 * Returns the side turned to when the turn has just been completed.
	 */
	private PageSide finishIfDone() {
		if (progress != target) {
			host.repaint();
			return null;
		}
		if (target >= 1 && side != null) {
			// The last frame (the new page in full) stays until the host resets the turn.
			completed = true;
			return side;
		}
		reset();
		host.repaint();
		return null;
	}

	void draw(Canvas canvas) {
		final PageSide done;
		final PageSide side;
		final float progress;
		synchronized (this) {
			done = step();
			side = this.side;
			progress = this.progress;
		}
		notifyCompleted(done);
		host.applyDimming(paint);
		host.applyDimming(backPaint);
		final int w = host.getPageWidth();
		final int h = host.getPageHeight();
		if (side == null || side == PageSide.current || progress <= 0) {
			host.drawPageAt(false, canvas, 0, 0, paint);
			return;
		}
		final int s = Math.round(progress * w);
		final boolean next = side == PageSide.next;
		switch (type) {
			case none:
			default:
				host.drawPageAt(progress >= 1, canvas, 0, 0, paint);
				break;
			case slide:
				host.drawPageAt(false, canvas, 0, 0, paint);
				if (next) {
					host.drawPageAt(true, canvas, w - s, 0, paint);
					drawShadow(canvas, w - s, h, false);
				} else {
					host.drawPageAt(true, canvas, s - w, 0, paint);
					drawShadow(canvas, s, h, true);
				}
				break;
			case slideOldStyle:
				if (next) {
					host.drawPageAt(true, canvas, 0, 0, paint);
					host.drawPageAt(false, canvas, -s, 0, paint);
				} else {
					host.drawPageAt(false, canvas, 0, 0, paint);
					host.drawPageAt(true, canvas, s - w, 0, paint);
				}
				break;
			case shift:
				if (next) {
					host.drawPageAt(false, canvas, -s, 0, paint);
					host.drawPageAt(true, canvas, w - s, 0, paint);
				} else {
					host.drawPageAt(false, canvas, s, 0, paint);
					host.drawPageAt(true, canvas, s - w, 0, paint);
				}
				break;
			case curl:
				// Turning on, the shown page folds from its right edge; turning back, the previous
				// page unfolds over the shown one.
				drawCurl(canvas, !next, next ? w - s : s, w, h);
				break;
			case wave:
			case reverseWave:
				drawWave(canvas, next, progress, s, w, h);
				break;
		}
	}

	/**
	 * Draws the footer strip; it keeps its place while the page moves.
	 */
	void drawFooter(Canvas canvas, Bitmap footer, int y) {
		if (footer != null) {
			canvas.drawBitmap(footer, 0, y, paint);
		}
	}

	void refreshPaint() {
		host.applyDimming(paint);
	}

	/**
	 * A soft shadow cast by a page edge at x, toward the right (or the left).
	 */
	private void drawShadow(Canvas canvas, int x, int h, boolean toRight) {
		final int size = Math.max(4, host.getPageWidth() / 40);
		final int from = toRight ? x : x - size;
		final int to = toRight ? x + size : x;
		shadowPaint.setShader(new LinearGradient(
			x, 0, toRight ? x + size : x - size, 0,
			0x44000000, Color.TRANSPARENT, Shader.TileMode.CLAMP
		));
		canvas.drawRect(from, 0, to, h, shadowPaint);
	}

	/**
	 * A page folded along the vertical line at fold: its part left of the line lies flat, its part
	 * right of the line is turned over onto the left, showing the back. The page under it shows
	 * right of the line.
	 *
	 * @param topIsAdjacent whether the folded page is the page turned to (else the shown one)
	 */
	private void drawCurl(Canvas canvas, boolean topIsAdjacent, int fold, int w, int h) {
		final boolean bottomIsAdjacent = !topIsAdjacent;
		canvas.save();
		canvas.clipRect(fold, 0, w, h);
		host.drawPageAt(bottomIsAdjacent, canvas, 0, 0, paint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(0, 0, fold, h);
		host.drawPageAt(topIsAdjacent, canvas, 0, 0, paint);
		canvas.restore();

		final int edge = 2 * fold - w;
		final int flapLeft = Math.max(0, edge);
		if (flapLeft < fold) {
			drawShadow(canvas, fold, h, true);
			canvas.save();
			canvas.clipRect(flapLeft, 0, fold, h);
			final Bitmap top = host.getPageBitmap(topIsAdjacent);
			if (top != null) {
				// Mirrors the page about the fold line.
				matrix.reset();
				matrix.setScale(-1, 1);
				matrix.postTranslate(2 * fold, 0);
				canvas.drawBitmap(top, matrix, paint);
			}
			canvas.drawRect(flapLeft, 0, fold, h, backPaint);
			canvas.restore();
			drawShadow(canvas, flapLeft, h, false);
		}
	}

	/**
	 * The page turned to is uncovered behind a wavy edge. The wave moves right to left when turning
	 * on (reverse wave: left to right); the waves flatten out at both ends of the turn.
	 */
	private void drawWave(Canvas canvas, boolean next, float progress, int s, int w, int h) {
		final boolean reverse = type == AnimationType.reverseWave;
		// The covering page is the shown one when turning on, the page turned to when turning back.
		final boolean coverIsAdjacent = !next;
		final boolean coverOnLeft = !reverse;
		final int base;
		if (next) {
			base = reverse ? s : w - s;
		} else {
			base = reverse ? w - s : s;
		}
		final float amplitude = (float) (Math.min(w, h) / 24.0 * Math.sin(Math.PI * progress));
		final float length = Math.max(1, h / 3f);
		final float phase = (float) (progress * 2 * Math.PI);

		host.drawPageAt(!coverIsAdjacent, canvas, 0, 0, paint);

		path.reset();
		final int outer = coverOnLeft ? -1 : w + 1;
		path.moveTo(outer, 0);
		final int stepY = Math.max(4, h / 64);
		for (int y = 0; ; y += stepY) {
			final int yy = Math.min(y, h);
			final float x = base + amplitude * (float) Math.sin(2 * Math.PI * yy / length + phase);
			path.lineTo(x, yy);
			if (yy >= h) {
				break;
			}
		}
		path.lineTo(outer, h);
		path.close();
		canvas.save();
		canvas.clipPath(path);
		host.drawPageAt(coverIsAdjacent, canvas, 0, 0, paint);
		canvas.restore();
	}
}
