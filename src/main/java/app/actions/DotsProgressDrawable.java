/*
 * Draws a row of ten squares in which a run of three filled squares steps one place every 500 ms,
 * as an indeterminate progress indicator. While running and visible, a callback is scheduled every
 * 500 ms. It invalidates the drawable, and each draw schedules the next tick. The frame is worked
 * out from the time elapsed since start, not counted per tick, so a late or missed tick never puts
 * the animation out of step.
 */
package app.actions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public final class DotsProgressDrawable extends Drawable implements Animatable {
	private static final int DOT_COUNT = 10;
	private static final int FILLED_DOTS = 3;
	private static final int FRAME_DELAY_MS = 500;
	private final Paint paint;
	private final float strokeWidth;
	private final float maxWidth;
	private long startTime;
	private boolean running;
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			invalidateSelf();
			scheduleTick();
		}
	};

	public DotsProgressDrawable(float density) {
		this.paint = new Paint();
		// The outline stroke is at least one pixel, even at densities below 1.
		this.strokeWidth = Math.max(1.0f, density);
		this.maxWidth = density * 360.0f;
		this.startTime = SystemClock.uptimeMillis();
		this.paint.setColor(-16777216);
		this.paint.setStrokeWidth(this.strokeWidth);
	}

	private void scheduleTick() {
		if (!running || !isVisible()) return;
		unscheduleSelf(updater);
		// Removing any pending callback first keeps a single tick queued, although both draw and
		// the callback itself call this.
		scheduleSelf(updater, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
	}

	public void setColor(int color) {
		if (paint.getColor() != color) {
			paint.setColor(color);
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The row takes 62% of the width, capped at 360 dp.
		float totalWidth = Math.min(bounds.width() * 0.62f, maxWidth);
		// Ten squares plus nine gaps fit 15.4 square widths when each gap is 0.6 of a square.
		// Example: width 500, height 40 and density 2 give total 310, square min(36, 20.13) =
		// 20.13 and gap about 12.08.
		float dotSize = Math.min(bounds.height() - strokeWidth * 2.0f, totalWidth / 15.4f);
		float gap = (totalWidth - dotSize * DOT_COUNT) / (DOT_COUNT - 1);
		float startX = bounds.centerX() - totalWidth / 2.0f;
		float y = bounds.centerY() - dotSize / 2.0f;
		long elapsed = SystemClock.uptimeMillis() - startTime;
		// Example: 2600 ms elapsed gives frame 5, so squares 5, 6 and 7 are filled; frame 9 fills
		// 9, 0 and 1.
		int frame = (int) ((elapsed / FRAME_DELAY_MS) % DOT_COUNT);
		// A run of filled squares moves one step per frame
		for (int index = 0; index < DOT_COUNT; index++) {
			// Adding DOT_COUNT keeps the value non-negative before the modulo when index is below
			// frame.
			int phase = (index - frame + DOT_COUNT) % DOT_COUNT;
			paint.setStyle(phase < FILLED_DOTS ? Paint.Style.FILL : Paint.Style.STROKE);
			float left = startX + (dotSize + gap) * index;
			canvas.drawRect(left, y, left + dotSize, y + dotSize, paint);
		}
		scheduleTick();
	}

	@Override
	public int getOpacity() {
		// Gaps and the unfilled squares leave the background showing through.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public void start() {
		if (running) return;
		running = true;
		// Restarting resets the clock, so the animation always begins at frame 0.
		startTime = SystemClock.uptimeMillis();
		unscheduleSelf(updater);
		invalidateSelf();
		scheduleTick();
	}

	@Override
	public void stop() {
		// With running false, the next draw's scheduleTick returns early, which ends the loop.
		running = false;
		unscheduleSelf(updater);
	}
}
