/*
 * Material slider that, when the monochrome setting is on, tints its active track and thumb with
 * the switch tint and draws through a lazily created MdIconDrawer. The helper gets the plain
 * slider drawing as a callback, is dropped on detach and is rebuilt on the next monochrome draw.
 */
package org.zenvovel.md;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import app.resources.AttrIds;
import config.DefaultValues;

public final class MonochromeSlider extends com.google.android.material.slider.Slider {

	private MdIconDrawer monochromeHelper;

	@SuppressWarnings("WeakerAccess")
	public MonochromeSlider(Context context, AttributeSet attrs) {
		// Defaults to the slider style attribute, so XML inflation gets the usual slider styling.
		this(context, attrs, AttrIds.sliderStyle);
	}

	@SuppressWarnings("WeakerAccess")
	public MonochromeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The tint is set only at construction, so a later change of the setting leaves it as it
		// was.
		if (DefaultValues.isMonochrome()) {
			final ColorStateList tint = MdIconDrawer.createSwitchTint(getContext());
			setTrackActiveTintList(tint);
			setThumbTintList(tint);
		}
	}

	// Plain slider drawing, used by the monochrome helper
	private void superDraw(@NonNull Canvas canvas) {
		// Calls Slider's onDraw directly, skipping the override below, so the helper cannot
		// recurse back into it.
		super.onDraw(canvas);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        monochromeHelper = null;
    }

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		// The setting is read on every draw, so drawing follows it even though the tint does not.
		if (!DefaultValues.isMonochrome()) {
			super.onDraw(canvas);
		} else {
			if (monochromeHelper == null) {
				monochromeHelper = new MdIconDrawer(this, this::superDraw);
			}
			monochromeHelper.drawSized(canvas, getWidth(), getHeight());
		}
	}
}
