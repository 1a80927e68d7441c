/*
 * Shows a download-in-progress badge that reports itself to accessibility as a ProgressBar while
 * its spinner children are excluded from accessibility. The mode is fixed in the constructor. In
 * the surface mode, the spinner child is created on the first visible aggregation and later only
 * shown or hidden. Each indicator is a 16 dp square centred in the badge.
 */
package org.zenvovel.library.bookshelf;

import androidx.core.graphics.ColorUtils;

import device.DeviceModel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.zenvovel.material.ThemeAttrs;
import org.zenvovel.material.ThemeUtils;

/**
 * On API 24+ devices of the model checked below, the badge is a filled strip and its spinner is
 * drawn on a separate surface. Elsewhere a standard small ProgressBar with an IndeterminateSpinnerDrawable
 * is used.
 */
public final class DownloadBadgeView extends FrameLayout {
	/**
	 * Fixed at construction; picks the constructor branch and decides whether
	 * onVisibilityAggregated does anything.
	 */
	private final boolean muditaMode;
	/**
	 * Set only in the surface mode, where it also paints the spinner surface's background.
	 */
	private int badgeColor;

	public DownloadBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		muditaMode = Build.VERSION.SDK_INT >= 24
				&& DeviceModel.current() == DeviceModel.MUDITA;
		if (muditaMode) {
			// white badge on a light theme background, black on a dark one
			badgeColor = ColorUtils.calculateLuminance(
					ThemeUtils.resolveColor(context, ThemeAttrs.backgroundColor))
					> 0.5
					? 0xffffffff
					: 0xff000000;
			GradientDrawable strip =
					(GradientDrawable) context.getDrawable(R$drawable.bks_readino_price_badge)
							.mutate();
			strip.setColor(badgeColor);
			// The outline is one dp wide after rounding, so a density of 2.0 gives 2 px, and it
			// uses the colour opposite the fill.
			strip.setStroke(
					Math.round(
							getResources().getDisplayMetrics().density),
					strokeColor());
			setBackground(strip);
			// No child is added in this mode; the spinner appears on the first visible
			// aggregation.
			return;
		}
		ProgressBar spinner =
				new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		spinner.setIndeterminate(true);
		spinner.setIndeterminateDrawable(new IndeterminateSpinnerDrawable(
				getResources().getDisplayMetrics().density,
				ThemeUtils.resolveColor(context, ThemeAttrs.progressColor)));
		spinner.setImportantForAccessibility(
				IMPORTANT_FOR_ACCESSIBILITY_NO);
		addView(spinner, indicatorLayoutParams());
	}

	private int strokeColor() {
		return badgeColor == 0xffffffff ? 0xff000000 : 0xffffffff;
	}

	private LayoutParams indicatorLayoutParams() {
		// With a density of 1.5, for example, the size is 24 px.
		int size = Math.round(
				16.0f * getResources().getDisplayMetrics().density);
		return new LayoutParams(size, size, Gravity.CENTER);
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return ProgressBar.class.getName();
	}

	@Override
	public void onVisibilityAggregated(boolean visible) {
		super.onVisibilityAggregated(visible);
		if (!muditaMode) {
			return;
		}
		// Creating the child lazily means no surface exists until the badge is first shown; later
		// changes only toggle the existing child between VISIBLE and GONE.
		if (visible && getChildCount() == 0) {
			addView(new SpinnerSurfaceView(
					getContext(), badgeColor, strokeColor()), indicatorLayoutParams());
		} else if (getChildCount() != 0) {
			getChildAt(0).setVisibility(visible ? VISIBLE : GONE);
		}
	}

	// Redraws the spinner on its own surface every 250 ms
	private static final class SpinnerSurfaceView
			extends SurfaceView
			implements SurfaceHolder.Callback {
		private final int backgroundColor;
		private final IndeterminateSpinnerDrawable spinner;

		SpinnerSurfaceView(Context context, int backgroundColor, int color) {
			super(context);
			this.backgroundColor = backgroundColor;
			spinner = new IndeterminateSpinnerDrawable(
					getResources().getDisplayMetrics().density,
					color);
			setImportantForAccessibility(
					IMPORTANT_FOR_ACCESSIBILITY_NO);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder,
								   int format,
								   int width,
								   int height) {
			// Clearing any pending frame before drawing keeps repeated surfaceChanged calls from
			// starting a second redraw loop.
			spinner.setBounds(0, 0, width, height);
			removeCallbacks(drawRunnable);
			drawFrame();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			removeCallbacks(drawRunnable);
		}

		private void drawFrame() {
			SurfaceHolder holder = getHolder();
			// lockCanvas can return null when the surface is not ready; the next frame is still
			// scheduled.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(backgroundColor);
					spinner.draw(canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// The frame reposts itself, so the loop runs until surfaceChanged or surfaceDestroyed
			// removes it.
			postDelayed(drawRunnable, 250);
		}

		/**
		 * A single Runnable instance lets removeCallbacks find and cancel the pending frame.
		 */
		private final Runnable drawRunnable = () -> drawFrame();
	}
}
