package org.zenvovel.prefs;

import colors.ColorHelper;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import colorpicker.ColorPickerHelper;

public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
	private ColorPickerHelper colorHelper = new ColorPickerHelper();

	public static ColorPreferenceFragment newInstance(String key) {
		final ColorPreferenceFragment fragment = new ColorPreferenceFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.D1(args);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The option stores colors as longs while the picker uses ARGB ints, so ColorHelper
		// converts in both directions.
		final long longColor = ((ColorPreference) d2()).option.getValue();
		colorHelper.init(view, ColorHelper.toArgb(longColor));
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			final Integer selectedColor = colorHelper.getColor();
			// If the picker returns a null color on a positive close, the option is left
			// unchanged.
			if (selectedColor != null) {
				final ColorPreference preference = (ColorPreference) d2();
				preference.option.setValue(ColorHelper.fromArgb(selectedColor));
				preference.K();
			}
		}
	}
}
