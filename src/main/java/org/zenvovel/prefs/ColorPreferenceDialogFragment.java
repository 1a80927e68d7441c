package org.zenvovel.prefs;

import colors.ColorUtils;

import android.os.Bundle;
import android.view.View;

import androidx.preference.g_2;

import colorpicker.ColorPickerController;

public class ColorPreferenceDialogFragment extends g_2 {
    private ColorPickerController colorPicker = new ColorPickerController();

    public static ColorPreferenceDialogFragment newInstance(String key) {
        final ColorPreferenceDialogFragment fragment = new ColorPreferenceDialogFragment();
        // The arguments carry only the preference key, under "key".
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.D1(args);
        return fragment;
    }

    @Override
    protected void f2(View layout) {
        super.f2(layout);

        // The setting stores a long; it becomes an int for the picker and is turned back into a
        // long when saved.
        final long color = ((ColorPreference)d2()).colorSetting.getValue();
        colorPicker.attach(layout, ColorUtils.toIntColor(color));
    }

    @Override
    public void h2(boolean positiveResult) {
        if (positiveResult) {
            final Integer picked = colorPicker.getSelectedColor();
            // With no picked colour the setting stays untouched, even on the positive button.
            if (picked != null) {
                final ColorPreference preference = (ColorPreference)d2();
                preference.colorSetting.setValue(ColorUtils.toLongColor(picked));
                preference.K();
            }
        }
    }
}
