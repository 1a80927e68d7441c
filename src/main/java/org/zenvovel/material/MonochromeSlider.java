/*
 * Material Slider that hides the built-in inactive track by giving it a transparent tint. In its
 * place it draws the span after the thumb as a line painted with a checker shader in the active
 * track colour. In night mode, the active track and the thumb take the accent tint from
 * OffscreenDrawer. The whole draw, checker line first and then the Slider's own drawing, also goes
 * through an OffscreenDrawer, which is created on first use and dropped on detach.
 */
package org.zenvovel.material;

import util.NightMode;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.slider.Slider;

public final class MonochromeSlider extends Slider {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Colour the current shader was built for; the shader is rebuilt only when this differs.
	 */
	private int lastTrackColor;
	private OffscreenDrawer gradientDrawer;

	public MonochromeSlider(Context context, AttributeSet attrs) {
		this(context, attrs, theme.StyleAttrs.sliderStyle);
	}

	public MonochromeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A colour of 0 is fully transparent, so the base inactive track disappears.
		setTrackInactiveTintList(ColorStateList.valueOf(0));
		trackPaint.setFilterBitmap(false);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		if (NightMode.isNightMode()) {
			final ColorStateList tint = OffscreenDrawer.accentTintList(getContext());
			setTrackActiveTintList(tint);
			setThumbTintList(tint);
		}
	}

	// draws the part of the track beyond the thumb with a checker shader
	private void drawTrack(Canvas canvas) {
		// At the maximum value, or with no track width, nothing remains to draw.
		if (getValue() >= getValueTo() || getTrackWidth() == 0) {
			return;
		}

		final int trackColor =
			ViewTintHelper.getEnabledColor(getTrackActiveTintList());
		if (trackPaint.getShader() == null || lastTrackColor != trackColor) {
			trackPaint.setShader(DrawableHelper.createCheckerShader(trackColor));
			lastTrackColor = trackColor;
		}

		trackPaint.setStrokeWidth(getTrackHeight());
		trackPaint.setAntiAlias(!NightMode.isNightMode());
		boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		// Example: from 0 to 100 with value 25, track width 400, padding 20 and left-to-right
		// layout, the line runs from 420 back to 120, where the thumb sits. In right-to-left
		// layout the line runs from 20 to 320.
		float value = (getValue() - getValueFrom()) / (getValueTo() - getValueFrom());
		float start = getTrackSidePadding() + (rtl ? 0 : getTrackWidth());
		float stop = (1.0f - value) * getTrackWidth();
		float cy = getMeasuredHeight() / 2;
		canvas.drawLine(start, cy, start + (rtl ? stop : -stop), cy, trackPaint);
	}

	private void drawTrackAndSuper(Canvas canvas) {
		// The checker line is drawn first, so the thumb and the active track paint over it.
		drawTrack(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		gradientDrawer = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (NightMode.isNightMode()) {
			if (gradientDrawer == null) {
				gradientDrawer = new OffscreenDrawer(this, this::drawTrackAndSuper);
			}
			gradientDrawer.draw(canvas, getWidth(), getHeight());
		} else {
			drawTrackAndSuper(canvas);
		}
	}
}
