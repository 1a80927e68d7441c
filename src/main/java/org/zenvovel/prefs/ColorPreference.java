/*
 * A dialog preference that shows a color swatch and a hex summary read from an attached
 * LongSetting.
 */
package org.zenvovel.prefs;

import settings.LongSetting;

import util.ColorUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import org.zenvovel.md.MdLayoutIds;
import org.zenvovel.md.color.ColorView;

import res.PrefsIds;
import res.PrefsLayouts;

public class ColorPreference extends DialogPreference {
	/**
	 * Assigned directly by fragments. While it is null, the swatch and summary treat the color as
	 * -1.
	 */
	volatile LongSetting colorSetting;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(PrefsLayouts.colorPreference);
		setPositiveButtonText(android.R.string.ok);
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
	}

	@Override
	public int getDialogLayoutResource() {
		return MdLayoutIds.colorLayout;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		final ColorView colorView = (ColorView)holder.findViewById(PrefsIds.colorView);
		// Whether -1 counts as a color is left to ColorUtils.isValid.
		final long color = colorSetting != null ? colorSetting.getLong() : -1;

		if (ColorUtils.isValid(color)) {
			colorView.setCrossed(false);
			colorView.setBackgroundColor(ColorUtils.toColor(color));
		} else {
			// An invalid color is shown as a crossed-out swatch instead of a fill.
			colorView.setCrossed(true);
		}
	}

	@Override
	public CharSequence getSummary() {
		final long color = colorSetting != null ? colorSetting.getLong() : -1;
		// Formats each channel as two lowercase hex digits. For example, red 255, green 128, blue
		// 0 gives "#ff8000". An invalid color gives an em dash.
		return ColorUtils.isValid(color) ?
			String.format("#%02x%02x%02x",
				ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color)
			) :
			"\u2014";
	}
}
