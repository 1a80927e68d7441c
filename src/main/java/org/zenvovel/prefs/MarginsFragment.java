/*
 * Binds the reader's four page margins and the column spacing to range preferences and the
 * two-column mode to an enum preference. The column-spacing row is hidden whenever the two-column
 * mode is changed to none and shown for any other mode.
 */
package org.zenvovel.prefs;

import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;

import androidx.preference.PreferenceGroup;

import res.PreferenceXml;

public class MarginsFragment extends BaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(PreferenceXml.margins);

        final ReaderDisplaySettings settings =
                ReaderDisplaySettings.instanceFor(getContext());

        final PreferenceGroup category = getPreferenceScreen();
        ((RangePreference) category.findPreference("prefs:margins:left"))
                .setOption(settings.leftMargin);
        ((RangePreference) category.findPreference("prefs:margins:right"))
                .setOption(settings.rightMargin);
        ((RangePreference) category.findPreference("prefs:margins:top"))
                .setOption(settings.topMargin);
        ((RangePreference) category.findPreference("prefs:margins:bottom"))
                .setOption(settings.bottomMargin);

        final EnumPreference twoColumnPreference = category
                .findPreference("prefs:margins:twoColumnView");
        final RangePreference columnSpacingPreference = category
                .findPreference("prefs:margins:spaceBetweenColumns");

        // The new value is compared with the string form of TwoColumnMode.none: "none" hides the
        // spacing row, any other value shows it. Returning true keeps the change.
        twoColumnPreference.setOnPreferenceChangeListener((p, v) -> {
            final boolean enabled =
                    !String.valueOf(ReaderDisplaySettings.TwoColumnMode.none).equals(v);
            columnSpacingPreference.setVisible(enabled);
            return true;
        });
        twoColumnPreference.bind(settings.twoColumnView,
                m -> ((ReaderDisplaySettings.TwoColumnMode) m).stringResourceId);
        columnSpacingPreference.setOption(settings.columnSpacing);
    }
}
