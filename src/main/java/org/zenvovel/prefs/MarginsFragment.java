package org.zenvovel.prefs;

import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;

import androidx.preference.PreferenceGroup;

import res.PreferenceXml;

public class MarginsFragment extends BaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        P1(PreferenceXml.margins);

        final ReaderDisplaySettings settings =
                ReaderDisplaySettings.instanceFor(u());

        final PreferenceGroup category = U1();
        ((RangePreference) category.O0("prefs:margins:left"))
                .setOption(settings.leftMargin);
        ((RangePreference) category.O0("prefs:margins:right"))
                .setOption(settings.rightMargin);
        ((RangePreference) category.O0("prefs:margins:top"))
                .setOption(settings.topMargin);
        ((RangePreference) category.O0("prefs:margins:bottom"))
                .setOption(settings.bottomMargin);

        final EnumPreference twoColumnPreference = category
                .O0("prefs:margins:twoColumnView");
        final RangePreference columnSpacingPreference = category
                .O0("prefs:margins:spaceBetweenColumns");

        // Every value except the text of TwoColumnMode.none passes true to the column spacing
        // preference.
        twoColumnPreference.w0((p, v) -> {
            final boolean enabled =
                    !String.valueOf(ReaderDisplaySettings.TwoColumnMode.none).equals(v);
            columnSpacingPreference.F0(enabled);
            return true;
        });
        twoColumnPreference.setOption(settings.twoColumnView,
                m -> ((ReaderDisplaySettings.TwoColumnMode) m).stringResourceId);
        columnSpacingPreference.setOption(settings.columnSpacing);
    }
}
