/*
 * Places a full-window view over an activity that paints one solid color, then the opposite color,
 * and then removes itself. installOverlay attaches at most one such view to the decor FrameLayout.
 * After that, removeFromParent can be reached from several places: the draw-driven timer, a 2000
 * ms timeout, or the owning activity pausing or being destroyed. Detaching then cancels the
 * pending posts and unregisters the lifecycle callbacks.
 */
package org.zenvovel.eink;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressWarnings("SpellCheckingInspection")
abstract class ActivityOverlay {
	/**
	 * Returns true if an overlay is present afterwards, whether added now or found already.
	 * Returns false if the activity is ending or the decor is not an attached FrameLayout.
	 */
	static boolean installOverlay(Activity activity) {
		if (activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		final View decor = activity.getWindow().getDecorView();
		if (decor instanceof FrameLayout && decor.isAttachedToWindow()) {
			final FrameLayout root = (FrameLayout) decor;
			for (int i = 0; i < root.getChildCount(); ++i) {
				if (root.getChildAt(i) instanceof OverlayView) {
					return true;
				}
			}
			root.addView(new OverlayView(activity), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return true;
		}
		return false;
	}

	// Covers the window with two short full-screen flashes, then removes itself.
	static final class OverlayView extends View implements Application.ActivityLifecycleCallbacks {
		private final Activity activity;
		private final int contrastColor;
		/**
		 * Set while an advance is posted, so repeated onDraw calls queue only one.
		 */
		private boolean drawScheduled;
		private int phase;

		private final Runnable advanceRunnable = () -> {
			drawScheduled = false;
			if (++phase == 2) {
				removeFromParent();
			} else {
				invalidate();
			}
		};
		private final Runnable removeRunnable = this::removeFromParent;

		OverlayView(Activity activity) {
			super(activity);
			this.activity = activity;
			final TypedArray attributes = activity.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
			final int color;
			try {
				color = attributes.getColor(0, 0xFFFFFFFF);
			} finally {
				attributes.recycle();
			}
			// The channel sum runs from 0 to 765. A white background gives 765, so the first color
			// is black; 0xFF202020 gives 96, so the first color is white.
			final int brightness = Color.red(color) + Color.green(color) + Color.blue(color);
			contrastColor = brightness >= 384 ? 0xFF000000 : 0xFFFFFFFF;
			// A clickable view consumes touches, so they don't reach the content below while the
			// overlay is shown.
			setClickable(true);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		private void removeFromParent() {
			if (getParent() instanceof ViewGroup) {
				((ViewGroup) getParent()).removeView(this);
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// These callbacks fire for every activity in the app, which is why the pause and
			// destroy handlers check for the owning activity.
			activity.getApplication().registerActivityLifecycleCallbacks(this);
			postDelayed(removeRunnable, 2000L);
		}

		@Override
		protected void onDetachedFromWindow() {
			removeCallbacks(advanceRunnable);
			removeCallbacks(removeRunnable);
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(phase == 0 ? contrastColor
				: contrastColor == 0xFF000000 ? 0xFFFFFFFF : 0xFF000000);
			if (!drawScheduled) {
				drawScheduled = true;
				// Phase 0 advances after 300 ms and phase 1 after 200 ms, so both colors take
				// about 500 ms unless the timeout or a pause ends it first.
				postDelayed(advanceRunnable, phase == 0 ? 300L : 200L);
			}
		}

		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityResumed(Activity activity) {}
		@Override public void onActivityPaused(Activity activity) { if (activity == this.activity) removeFromParent(); }
		@Override public void onActivityStopped(Activity activity) {}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override public void onActivityDestroyed(Activity activity) { if (activity == this.activity) removeFromParent(); }
	}
}
