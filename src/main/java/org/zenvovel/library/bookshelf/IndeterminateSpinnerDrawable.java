/*
 * Draws a stepped loading spinner: a 270-degree arc whose start angle jumps 45 degrees every 250
 * ms through 8 positions. The Drawable scheduling callback drives it. start sets running and
 * schedules tickRunnable, and each tick invalidates and reschedules. Each draw also reschedules,
 * so frames continue only while the spinner is running and visible. stop clears the flag and
 * cancels the pending tick.
 */
package org.zenvovel.library.bookshelf;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class IndeterminateSpinnerDrawable extends Drawable implements Animatable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float strokeWidth;
	private long startTime;
	private boolean running;

	IndeterminateSpinnerDrawable(float density, int color) {
		// The stroke is 2dp but never under 2 px, so density 0.75 still gets 2 px.
		strokeWidth = Math.max(2.0f * density, 2.0f);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeWidth(strokeWidth);
		startTime = SystemClock.uptimeMillis();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Insetting by half the stroke keeps the arc from being clipped at the bounds.
		float halfStroke = strokeWidth / 2.0f;
		RectF oval = new RectF(
			bounds.left + halfStroke,
			bounds.top + halfStroke,
			bounds.right - halfStroke,
			bounds.bottom - halfStroke
		);
		int stepCount = 8;
		long elapsed = SystemClock.uptimeMillis() - startTime;
		// After 1100 ms the step is 4, so the arc starts at -90 + 180 = 90 degrees.
		int step = (int) ((elapsed / 250L) % stepCount);
		float startAngle = -90.0f + step * 360.0f / stepCount;
		canvas.drawArc(oval, startAngle, 270.0f, false, paint);
		// scheduleNextFrame removes any pending tick first, so frequent draws never stack ticks.
		scheduleNextFrame();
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
	public int getOpacity() {
		// Translucent because only the arc is painted.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start() {
		if (running) {
			return;
		}
		running = true;
		// Resetting startTime makes each start begin at -90 degrees, the top of the circle.
		startTime = SystemClock.uptimeMillis();
		unscheduleSelf(tickRunnable);
		invalidateSelf();
		scheduleNextFrame();
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(tickRunnable);
	}

	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			invalidateSelf();
			IndeterminateSpinnerDrawable.advance(IndeterminateSpinnerDrawable.this);
		}
	};

	static void advance(IndeterminateSpinnerDrawable drawable) {
		drawable.scheduleNextFrame();
	}

	private void scheduleNextFrame() {
		// Ticks stop once the spinner is stopped or hidden, until start or a draw schedules them
		// again.
		if (!running || !isVisible()) {
			return;
		}
		unscheduleSelf(tickRunnable);
		scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 250L);
	}
}
