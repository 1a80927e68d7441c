/*
 * Shows an indeterminate loading indicator of five dots, one of them marked as active, and moves
 * the active mark along one dot per refresh. Drawing alone uses the view's tint or primary text
 * colour. With a ReaderWidget attached it uses the reader's background and text colours, matches
 * the footer's height, and lets the footer draw first so the dots line up with it. Attach, detach
 * and visibility callbacks all go through updateAnimationState, so a FrameTicker exists only while
 * the view can be seen. Each ticker advances the dot once and then replaces itself with a new
 * ticker.
 */
package org.zenvovel.widget;

import app.reader.display.ColorProfile;
import app.fonts.PageRenderer;
import app.scroll.PageScrollBar;
import util.ColorUtils;
import org.zenvovel.eink.EinkRefreshScheduler;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

public final class LoadingDotsView extends View {
	private static final int DOT_COUNT = 5;
	private final ColorStateList tintColors;
	private final int defaultDotSize;
	private final Paint paint = new Paint(0);
	private Bitmap dotBitmap;
	private Bitmap activeDotBitmap;
	private int lastDotSize;
	private int lastHeight;
	private int dotIndex;
	private PageRenderer pageBuffer;
	private FrameTicker frameTicker;
	private boolean pendingStart;
	private ReaderWidget widget;

	public LoadingDotsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Default dot size is 12 dp rounded to pixels, at least 1, so the measure and draw math
		// never works with a zero size.
		defaultDotSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 12f));
		final TypedArray a = context.obtainStyledAttributes(
			attrs,
			new int[]{android.R.attr.textColorPrimary, android.R.attr.tint}
		);
		try {
			// Index 1 is android:tint and index 0 is textColorPrimary, so an explicit tint wins;
			// black is the fallback when neither resolves.
			final ColorStateList colors = a.getColorStateList(a.hasValue(1) ? 1 : 0);
			tintColors = colors != null ? colors : ColorStateList.valueOf(Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	// Draws a ring (a filled disc when holeSize is 0) into an alpha-only bitmap
	private static Bitmap createDotBitmap(final int size, final int holeSize) {
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		final ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * size);
		for (int y = 0; y < size; ++y) {
			// dx and dy are doubled offsets from the centre, so pixel centres fall on whole
			// numbers. Comparing against size squared is the same as comparing the plain offset
			// against a radius of size / 2; for size 12 the corner pixel gives 11² + 11² = 242 >
			// 144 and stays transparent.
			final int dy = 2 * y + 1 - size;
			for (int x = 0; x < size; ++x) {
				final int dx = 2 * x + 1 - size;
				final int distanceSquared = dx * dx + dy * dy;
				// holeSize is a diameter on the same doubled scale, so only pixels between the
				// inner and outer circles get full alpha.
				if (distanceSquared <= size * size && distanceSquared >= holeSize * holeSize) {
					pixels.put(bitmap.getRowBytes() * y + x, (byte) 0xFF);
				}
			}
		}
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	private PageScrollBar findFooter() {
		final Footer footer = widget != null ? widget.getFooter() : null;
		return footer instanceof PageScrollBar ? (PageScrollBar) footer : null;
	}

	/**
	 * Without a widget the height fits one dot plus padding. With a widget it follows the footer's
	 * own height, or 18 dp when the widget has no PageScrollBar footer.
	 */
	private int computeHeight(final PageScrollBar footer, final int width) {
		if (widget == null) {
			return defaultDotSize + getPaddingTop() + getPaddingBottom();
		}
		if (footer != null) {
			return footer.computeHeight(width);
		}
		return Math.round(getResources().getDisplayMetrics().density * 18f);
	}

	private void startAnimation() {
		frameTicker = new FrameTicker();
		// On API 29 and later with hardware acceleration, the ticker runs after the next frame is
		// committed. Otherwise pendingStart makes onDraw post it once the frame has been drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isHardwareAccelerated()) {
			getViewTreeObserver().registerFrameCommitCallback(frameTicker);
		} else {
			pendingStart = true;
		}
		invalidate();
	}

	private void stopAnimation() {
		final FrameTicker view = frameTicker;
		if (view == null) {
			return;
		}
		frameTicker = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getViewTreeObserver().unregisterFrameCommitCallback(view);
		}
		// Cancelling the refresh future and removing both runnables keeps a stopped ticker from
		// advancing the dot later. dotIndex goes back to 0, so a restart begins at the first dot.
		if (view.pendingTask != null) {
			view.pendingTask.cancel(true);
		}
		removeCallbacks(view);
		removeCallbacks(view.advanceAction);
		pendingStart = false;
		dotIndex = 0;
	}

	private void updateAnimationState() {
		// The animation runs only while the view is attached, shown and in a visible window; in
		// any other state it is stopped.
		if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) {
			if (frameTicker == null) {
				startAnimation();
			}
		} else {
			stopAnimation();
		}
	}

	private void updateBitmaps(final int dotSize) {
		if (dotSize == lastDotSize) {
			return;
		}
		lastDotSize = dotSize;
		// Bitmaps are rebuilt only when the size changes. For dotSize 12 the hole is min(5, max(2,
		// 3)) * 2 = 6, so the active dot is a filled 6 px disc. The outline hole is 12 - 2 = 10,
		// which leaves a ring 1 px wide.
		final int activeDotHoleSize = Math.min((dotSize - 1) / 2, Math.max(2, Math.round(dotSize / 4f))) * 2;
		dotBitmap = createDotBitmap(dotSize, Math.max(0, dotSize - Math.max(1, Math.round(dotSize / 12f)) * 2));
		activeDotBitmap = createDotBitmap(dotSize - activeDotHoleSize, 0);
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Accessibility services treat this view as a ProgressBar.
		return ProgressBar.class.getName();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimationState();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Dot size is capped by the default size, the inner height, and the width available for
		// five dots with 1 px gaps. For innerWidth 108 and a default of 12: (104) / 5 = 20 and
		// max(6, 12) = 12, so the dot size is 12.
		final int dotSize = Math.min(defaultDotSize, Math.min(innerHeight, Math.min((innerWidth - 4) / 5, Math.max(6, innerWidth / 9))));
		if (dotSize <= 0) {
			return;
		}
		updateBitmaps(dotSize);
		// The gap between dots is the spare width shared over four gaps, and never larger than one
		// dot. For 108 px and 12 px dots that is min(12, 48 / 4) = 12, so step is 24 and
		// contentWidth is 108.
		final int step = dotSize + Math.min(dotSize, (innerWidth - dotSize * DOT_COUNT) / (DOT_COUNT - 1));
		final int contentWidth = dotSize + step * (DOT_COUNT - 1);
		int centerY = getPaddingTop() + innerHeight / 2;
		if (widget != null) {
			final ColorProfile settings = widget.getDefaultSettings();
			canvas.drawColor(ColorUtils.toColor(settings.backgroundColor.getLong()));
			paint.setColor(ColorUtils.toColor(settings.textColor.getLong()));
			final PageScrollBar footer = findFooter();
			// If the footer now wants a different height than the one last measured, layout runs
			// again.
			if (lastHeight != computeHeight(footer, getWidth())) {
				requestLayout();
			}
			if (footer != null) {
				// The footer renders through a PageRenderer the size of this view. It is built
				// lazily and dropped in onSizeChanged, so it is rebuilt at the new size.
				if (pageBuffer == null) {
					final int viewportWidth = getWidth();
					final int viewportHeight = getHeight();
					pageBuffer = new PageRenderer(
						getContext(),
						new PageRenderer.RenderSize(
							viewportWidth,
							viewportHeight,
							viewportWidth,
							viewportHeight,
							0,
							0
						),
						0
					);
				}
				centerY = footer.drawFooter(canvas, pageBuffer, contentWidth);
			}
		} else {
			paint.setColor(tintColors.getColorForState(getDrawableState(), tintColors.getDefaultColor()));
		}
		// The dot's top is clamped inside the padding even when the footer reports a centre line
		// near an edge.
		final int dotY = Math.max(getPaddingTop(), Math.min(getHeight() - getPaddingBottom() - dotSize, centerY - dotSize / 2));
		final int startX = getPaddingLeft() + (innerWidth - contentWidth) / 2;
		for (int i = 0; i < DOT_COUNT; ++i) {
			canvas.drawBitmap(dotBitmap, startX + step * i, dotY, paint);
		}
		// The active disc is smaller than the outline, so it is offset by half the difference to
		// sit centred inside the ring at dotIndex.
		final int activeBitmapOffset = (lastDotSize - activeDotBitmap.getWidth()) / 2;
		canvas.drawBitmap(activeDotBitmap, startX + step * dotIndex + activeBitmapOffset, dotY + activeBitmapOffset, paint);
		if (pendingStart) {
			pendingStart = false;
			post(frameTicker);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The preferred width is nine default dot sizes plus padding. lastHeight is kept so onDraw
		// can see when the footer's height has changed.
		final int contentWidth = defaultDotSize * 9 + getPaddingLeft() + getPaddingRight();
		final int width = View.resolveSize(Math.max(getSuggestedMinimumWidth(), contentWidth), widthMeasureSpec);
		lastHeight = computeHeight(findFooter(), width);
		final int height = View.resolveSize(Math.max(getSuggestedMinimumHeight(), lastHeight), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		pageBuffer = null;
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE) {
			requestLayout();
		}
		updateAnimationState();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateAnimationState();
	}

	public void setWidget(final ReaderWidget widget) {
		this.widget = widget;
		// With a widget set, the view uses a software layer, which also sends startAnimation down
		// the post-after-draw path.
		setLayerType(widget != null ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
		requestLayout();
		invalidate();
		updateAnimationState();
	}

	private final class FrameTicker implements Runnable {
		/**
		 * advanceDot ignores stale tickers, moves the index round modulo five, then starts a new
		 * ticker for the next step.
		 */
		private final Runnable advanceAction = this::advanceDot;
		private Future pendingTask;
		private boolean scheduled;

		private void advanceDot() {
			if (frameTicker != this) {
				return;
			}
			dotIndex = (dotIndex + 1) % DOT_COUNT;
			startAnimation();
		}

		@Override
		public void run() {
			// scheduled makes each ticker request at most one refresh, however many times it is
			// posted or called back.
			if (frameTicker != this || scheduled) {
				return;
			}
			scheduled = true;
			pendingTask = EinkRefreshScheduler.postRefresh(getHandler(), advanceAction);
		}
	}
}
