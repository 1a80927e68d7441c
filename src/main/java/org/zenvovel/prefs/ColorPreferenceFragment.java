/*
 * Dialog fragment for a ColorPreference. When the view binds, it seeds a picker controller with
 * the stored color. It writes the picked color back only when the dialog is confirmed.
 */
package org.zenvovel.prefs;

import util.ColorUtils;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import picker.ColorPickerController;

public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
	private ColorPickerController colorHelper = new ColorPickerController();

	public static ColorPreferenceFragment newInstance(String key) {
		final ColorPreferenceFragment fragment = new ColorPreferenceFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The setting keeps the color as a packed long, and ColorUtils converts it to the picker's
		// int form; packColor reverses this on save.
		final long longColor = ((ColorPreference) getPreference()).colorSetting.getLong();
		colorHelper.attachView(view, ColorUtils.toColor(longColor));
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			final Integer selectedColor = colorHelper.getColor();
			// With no color from the picker, the stored value stays as it was.
			if (selectedColor != null) {
				final ColorPreference preference = (ColorPreference) getPreference();
				preference.colorSetting.setLong(ColorUtils.packColor(selectedColor));
				// notifyChanged makes the preference row rebind so it shows the new color.
				preference.notifyChanged();
			}
		}
	}
}
