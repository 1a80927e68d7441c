package org.zenvovel.prefs;

import util.ToolbarVisibility;

import app.reader.display.FooterSettings;
import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import preferences.Strings;
import preferences.XmlResources;

/**
 * Footer settings. The switch maps to indicator type footer or none, and the other footer rows are
 * enabled only while footer is the indicator.
 */
public class FooterFragment extends BaseFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        P1(XmlResources.footerPreferences);
        final ReaderDisplaySettings display =
                ReaderDisplaySettings.instanceFor(u());
        final FooterSettings footer = FooterSettings.get(u(), "Base");

        final PreferenceScreen screen = getPreferenceScreen();

        final BooleanPreference footerEnabled =
                (BooleanPreference) screen.O0("prefs:footer:indicatorEnabled");

        // Reads the indicator type fresh on each run, so it must run after the new value is
        // stored.
        final Runnable updateEnabled = () -> {
            // Any type other than footer counts as off.
            final boolean on = display.getIndicatorType() == ReaderDisplaySettings.IndicatorType.footer;
            final String[] subs = new String[] { "size_and_position", "text_info", "chapter_ticks" };
            for (String key : subs) {
                // Each of these category keys must exist in the footer XML; a missing one fails
                // here.
                final Preference p = screen.O0("prefs:footer:category_" + key);
                p.F0(on);
            }
            screen.O0("prefs:footer:layout").F0(on);
            screen.O0("prefs:footer:progressContrast").F0(on);
        };
        // Shows as on only for footer. Turning it off stores none, which also replaces any other
        // indicator type.
        footerEnabled.N0(
                display.getIndicatorType()
                        == ReaderDisplaySettings.IndicatorType.footer);
        footerEnabled.w0((preference, newValue) -> {
            display.indicatorType.setValue(
                    (Boolean) newValue
                            ? ReaderDisplaySettings.IndicatorType.footer
                            : ReaderDisplaySettings.IndicatorType.none);
            // Runs after setValue so that the dependent rows see the new type.
            updateEnabled.run();
            return true;
        });

        ((EnumPreference<FooterSettings.FooterLayout>) screen.O0("prefs:footer:layout"))
                .bind(
                        footer.footerLayout,
                        l -> switch (l) {
                            case auto -> Strings.footerLayoutAuto;
                            case singleLine -> Strings.footerLayoutSingleLine;
                            case twoLines -> Strings.footerLayoutTwoLines;
                        });

        ((RangePreference) screen.O0("prefs:footer:height"))
                .bind(footer.footerHeight);
        ((RangePreference) screen.O0("prefs:footer:extraMargin"))
                .bind(footer.footerExtraMargin);
        ((RangePreference) screen.O0("prefs:footer:bottomMargin"))
                .bind(footer.footerBottomMargin);
        ((EnumPreference<FooterSettings.ProgressDisplay>) screen.O0("prefs:footer:showProgress"))
                .bind(
                        footer.progressDisplay,
                        d -> d.stringResourceId);

        final BooleanPreference showClock =
                (BooleanPreference) screen.O0("prefs:footer:showClock");
        showClock.N0(footer.isClockShown());
        // Writes only TRUE or FALSE, so any other stored visibility is replaced on toggle.
        showClock.w0((preference, newValue) -> {
            footer.clockDisplay.setValue(
                    (Boolean) newValue
                            ? ToolbarVisibility.TRUE
                            : ToolbarVisibility.FALSE);
            return true;
        });
        ((EnumPreference<FooterSettings.IndicatorDisplay>) screen.O0("prefs:footer:showBattery"))
                .bind(
                        footer.batteryDisplay,
                        d -> switch (d) {
                            case text -> Strings.batteryAsText;
                            case icon -> Strings.batteryAsIcon;
                            case both -> Strings.batteryAsTextAndIcon;
                            case none -> Strings.batteryHidden;
                        });

        ((FontPreference) screen.O0("prefs:footer:font"))
                .bind(footer.footerFont);
        ((BooleanPreference) screen.O0("prefs:footer:bold"))
                .bind(footer.footerBold);
        // Sets the initial enabled state once all rows are bound.
        updateEnabled.run();
    }
}
