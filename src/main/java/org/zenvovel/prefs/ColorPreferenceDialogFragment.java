/*
 * Dialog for a ColorPreference. When bound, it seeds a color picker from the preference's stored
 * long value, and on a confirmed close it writes the picked color back packed as a long and
 * notifies the preference.
 */
package org.zenvovel.prefs;

import util.ColorUtils;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import picker.ColorPickerController;

public class ColorPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    private ColorPickerController colorPicker = new ColorPickerController();

    public static ColorPreferenceDialogFragment newInstance(String key) {
        final ColorPreferenceDialogFragment fragment = new ColorPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        // The "key" argument is what PreferenceDialogFragmentCompat uses to find its preference.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View layout) {
        super.onBindDialogView(layout);

        final long color = ((ColorPreference)getPreference()).colorSetting.getLong();
        colorPicker.attachView(layout, ColorUtils.toColor(color));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final Integer picked = colorPicker.getColor();
            // A null pick leaves the stored color unchanged even after a positive close.
            if (picked != null) {
                final ColorPreference preference = (ColorPreference)getPreference();
                preference.colorSetting.setLong(ColorUtils.packColor(picked));
                preference.notifyChanged();
            }
        }
    }
}
