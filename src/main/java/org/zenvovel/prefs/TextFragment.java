/*
 * Text settings screen that binds its preferences to the base style and to the rendering thickness
 * option. The line-spacing choices are built from that setting's integer range.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import rendering.RenderingOptions;

import resources.PreferenceXmls;

import styles.BaseStyle;
import style.StyleLoader;

public class TextFragment extends BaseFragment {
	@Override
	public void onResume() {
		// The default-font list is refreshed on every resume, not only when the screen is created.
		super.onResume();
		((FontPreference) getPreferenceScreen().findPreference("prefs:fonts:default")).refreshFonts();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(PreferenceXmls.text);
		final BaseStyle params = StyleLoader.get(getContext(), "Base").baseStyle;
		((FontPreference) getPreferenceScreen().findPreference("prefs:fonts:default")).bind(params.fontFamily);
		((BooleanPreference) getPreferenceScreen().findPreference("prefs:fonts:useCSSDefined")).bind(params.useCSSFonts);
		((RangePreference) getPreferenceScreen().findPreference("prefs:text:fontSize")).setOption(params.fontSize);
		((RangePreference) getPreferenceScreen().findPreference("prefs:text:thickness")).setOption(RenderingOptions.get(getContext()).thickness);
		final IntListPreference lineSpacing = (IntListPreference) getPreferenceScreen().findPreference("prefs:text:lineSpacing");
		// The range is inclusive, with one entry per step: minValue 8 and maxValue 20 give 13
		// entries.
		final int itemCount = params.lineSpacing.maxValue - params.lineSpacing.minValue + 1;
		final String[] values = new String[itemCount];
		for (int i = 0; i < itemCount; ++i) {
			// Each step is a tenth, so 8 shows as 0.8 and 15 as 1.5; String.format uses the
			// default locale, so the separator may be a comma.
			values[i] = String.format("%.1f", (params.lineSpacing.minValue + i) / 10f);
		}
		// Labels and stored values are the same strings, and both are filled in before bindValue
		// runs.
		lineSpacing.setEntryValues(values);
		lineSpacing.setEntries(values);
		lineSpacing.bindValue(params.lineSpacing);
		((IntListPreference) getPreferenceScreen().findPreference("prefs:text:alignment")).bindValue(params.alignment);
		((BooleanPreference) getPreferenceScreen().findPreference("prefs:text:autoHyphenations")).bind(params.autoHyphenation);
	}
}
