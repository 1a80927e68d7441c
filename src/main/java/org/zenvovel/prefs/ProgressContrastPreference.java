/*
 * An inline slider bound to the "Base" footer settings' progress colour value for the current
 * colour profile, using the shared left and right slider labels.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import app.reader.display.ColorProfile;
import app.reader.display.FooterSettings;

import prefsui.SliderLabels;

public class ProgressContrastPreference extends InlineSliderPreference {
	public ProgressContrastPreference(Context context, AttributeSet attrs) {
		super(context, attrs, FooterSettings.get(context, "Base").progressColorFor(ColorProfile.current(context)), SliderLabels.leftLabelResId, SliderLabels.rightLabelResId);
	}
}
