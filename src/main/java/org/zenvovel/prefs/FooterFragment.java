/*
 * Binds the footer section of the preference XML to the reader display settings and to the "Base"
 * footer settings. The footer switch maps to the display's indicator type, footer when on and none
 * when off. An updateEnabled runnable shows or hides the dependent categories and rows to match.
 * Layout, sizes, progress, clock, battery, font and bold rows are each bound to one footer
 * setting, and the enum rows get a mapping from value to string resource. The runnable runs once
 * at the end, so the initial visibility reflects the stored indicator type.
 */
package org.zenvovel.prefs;

import ui.ToolbarVisibility;

import app.reader.display.FooterSettings;
import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import preferences.Strings;
import preferences.XmlResources;

public class FooterFragment extends BaseFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(XmlResources.footerPreferences);
        final ReaderDisplaySettings display =
                ReaderDisplaySettings.instanceFor(getContext());
        final FooterSettings footer = FooterSettings.get(getContext(), "Base");

        final PreferenceScreen screen = getPreferenceScreen();

        final BooleanPreference footerEnabled =
                (BooleanPreference) screen.findPreference("prefs:footer:indicatorEnabled");

        // Reads the indicator type from the setting rather than from the switch, so it must run
        // after the setting is written; it toggles three category keys plus the layout and
        // progress contrast rows.
        final Runnable updateEnabled = () -> {
            final boolean on = display.getIndicatorType() == ReaderDisplaySettings.IndicatorType.footer;
            final String[] subs = new String[] { "size_and_position", "text_info", "chapter_ticks" };
            for (String key : subs) {
                final Preference p = screen.findPreference("prefs:footer:category_" + key);
                p.setVisible(on);
            }
            screen.findPreference("prefs:footer:layout").setVisible(on);
            screen.findPreference("prefs:footer:progressContrast").setVisible(on);
        };
        // The switch shows as checked only for the footer type; any other stored indicator type
        // shows as off.
        footerEnabled.setChecked(
                display.getIndicatorType()
                        == ReaderDisplaySettings.IndicatorType.footer);
        // Writes the setting before re-running updateEnabled; turning the switch off stores none,
        // which replaces any other indicator type chosen before.
        footerEnabled.setOnPreferenceChangeListener((preference, newValue) -> {
            display.indicatorType.setEnum(
                    (Boolean) newValue
                            ? ReaderDisplaySettings.IndicatorType.footer
                            : ReaderDisplaySettings.IndicatorType.none);
            updateEnabled.run();
            return true;
        });

        ((EnumPreference<FooterSettings.FooterLayout>) screen.findPreference("prefs:footer:layout"))
                .bind(
                        footer.footerLayout,
                        l -> switch (l) {
                            case auto -> Strings.footerLayoutAuto;
                            case singleLine -> Strings.footerLayoutSingleLine;
                            case twoLines -> Strings.footerLayoutTwoLines;
                        });

        ((RangePreference) screen.findPreference("prefs:footer:height"))
                .bind(footer.footerHeight);
        ((RangePreference) screen.findPreference("prefs:footer:extraMargin"))
                .bind(footer.footerExtraMargin);
        ((RangePreference) screen.findPreference("prefs:footer:bottomMargin"))
                .bind(footer.footerBottomMargin);
        ((EnumPreference<FooterSettings.ProgressDisplay>) screen.findPreference("prefs:footer:showProgress"))
                .bind(
                        footer.progressDisplay,
                        d -> d.stringResourceId);

        final BooleanPreference showClock =
                (BooleanPreference) screen.findPreference("prefs:footer:showClock");
        // The clock row is wired by hand: it is checked from isClockShown, and a change stores
        // TRUE or FALSE in the clock display setting instead of binding that setting directly.
        showClock.setChecked(footer.isClockShown());
        showClock.setOnPreferenceChangeListener((preference, newValue) -> {
            footer.clockDisplay.setEnum(
                    (Boolean) newValue
                            ? ToolbarVisibility.TRUE
                            : ToolbarVisibility.FALSE);
            return true;
        });
        ((EnumPreference<FooterSettings.IndicatorDisplay>) screen.findPreference("prefs:footer:showBattery"))
                .bind(
                        footer.batteryDisplay,
                        d -> switch (d) {
                            case text -> Strings.batteryAsText;
                            case icon -> Strings.batteryAsIcon;
                            case both -> Strings.batteryAsTextAndIcon;
                            case none -> Strings.batteryHidden;
                        });

        ((FontPreference) screen.findPreference("prefs:footer:font"))
                .bind(footer.footerFont);
        ((BooleanPreference) screen.findPreference("prefs:footer:bold"))
                .bind(footer.footerBold);
        // Applies the initial visibility only after all rows are bound.
        updateEnabled.run();
    }
}
