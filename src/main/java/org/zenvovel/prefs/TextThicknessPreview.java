/*
 * Custom view that draws the preview text three times in the base style's fonts, over the current
 * color profile's background, to show the chosen thickness. The second sample sets one font flag
 * and the last sets the next one. The sample height is capped by computeSampleHeight and shrunk
 * again if the widest sample would overflow the padded width. The view redraws whenever
 * AppSettings reports a change while it is attached.
 */
package org.zenvovel.prefs;

import styles.BaseStyle;
import style.StyleLoader;

import app.fonts.PageRenderer;
import app.frontlight.AppSettings;
import app.reader.display.ColorProfile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import resources.NookScreen;

public final class TextThicknessPreview extends View {
	/**
	 * One Runnable instance is kept so the very listener added on attach can be removed on detach.
	 */
	private final Runnable invalidateRunnable = this::invalidate;

	public TextThicknessPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	private int computeSampleHeight() {
		final int metricsFontSize = StyleLoader.get(getContext(), "Base")
			.baseStyle
			.getFontSize();
		// The cap is 28dp in pixels: at density 2 it is 56px, so a 70px base font size yields a
		// 56px sample.
		final int previewMaxHeightPx = Math.round(28f * getResources().getDisplayMetrics().density);
		return Math.min(metricsFontSize, previewMaxHeightPx);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with removal in onDetachedFromWindow, so a detached view is not kept in the
		// listener list.
		AppSettings.instance(getContext()).addChangeListener(invalidateRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		AppSettings.instance(getContext()).removeChangeListener(invalidateRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The page and its content area are both the whole view, with zero offsets.
		final PageRenderer.RenderSize metrics = new PageRenderer.RenderSize(
			getWidth(), getHeight(),
			getWidth(), getHeight(),
			0, 0
		);

		final PageRenderer drawContext = new PageRenderer(getContext(), metrics, 0);
		final ColorProfile profile = ColorProfile.current(getContext());
		drawContext.drawBackground(canvas, profile);
		drawContext.setTextColor(profile.textColor.getLong());

		final BaseStyle params = StyleLoader.get(getContext(), "Base").baseStyle;
		final String previewText = getResources().getString(NookScreen.thicknessPreview);

		int baseTextHeight = computeSampleHeight();
		int maxTextWidth = 0;
		final int sampleCount = 3;

		// The first pass only measures, finding the widest of the three renderings with the same
		// fonts the drawing pass uses.
		for (int i = 0; i < sampleCount; ++i) {
			drawContext.setFont(
				params.fontEntries(),
				baseTextHeight,
				i == 1,
				i == sampleCount - 1,
				false,
				false,
				false
			);
			maxTextWidth = Math.max(maxTextWidth, drawContext.stringWidth(previewText));
		}

		// Shrink the samples so that the widest one fits between the paddings
		final int availableWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
		if (maxTextWidth > availableWidth) {
			// The height shrinks in proportion, multiplying before dividing: height 56, available
			// 300 and widest 400 give 56*300/400 = 42, never below 1.
			baseTextHeight = Math.max(1, baseTextHeight * availableWidth / maxTextWidth);
		}

		// The second pass draws with the possibly reduced height and the same font flags as the
		// first.
		for (int i = 0; i < sampleCount; ++i) {
			drawContext.setFont(
				params.fontEntries(),
				baseTextHeight,
				i == 1,
				i == sampleCount - 1,
				false,
				false,
				false
			);

			// Baselines are 1.5 heights apart: height 40 with top padding 10 puts them at 50, 110
			// and 170.
			final int top = getPaddingTop() + Math.round(i * baseTextHeight * 1.5f) + baseTextHeight;
			drawContext.drawString(
				canvas,
				getPaddingLeft(),
				top,
				previewText
			);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int baseTextHeight = computeSampleHeight();
		// 4.5 heights hold three rows of 1.5: a 40px sample gives 180px plus vertical padding. The
		// width is the suggested minimum unless the parent spec sets it.
		final int desiredHeight = getPaddingTop() + getPaddingBottom() + Math.round(baseTextHeight * 4.5f);
		setMeasuredDimension(
			resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
			resolveSize(desiredHeight, heightMeasureSpec)
		);
	}
}
