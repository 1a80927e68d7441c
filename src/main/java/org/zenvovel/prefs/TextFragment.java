package org.zenvovel.prefs;

import android.os.Bundle;

import rendering.RenderingOptions;

import resources.PreferenceXmls;

import styles.BaseStyle;
import styles.StyleCollection;

public class TextFragment extends BaseFragment {
	@Override
	public void O0() {
		super.O0();
		((FontPreference) U1().O0("prefs:fonts:default")).reload();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		P1(PreferenceXmls.text);
		final BaseStyle params = StyleCollection.get(u(), "Base").baseStyle;
		((FontPreference) U1().O0("prefs:fonts:default")).setOption(params.fontFamily);
		((BooleanPreference) U1().O0("prefs:fonts:useCSSDefined")).setOption(params.useCSSFonts);
		((RangePreference) U1().O0("prefs:text:fontSize")).setOption(params.fontSize);
		((RangePreference) U1().O0("prefs:text:thickness")).setOption(RenderingOptions.get(u()).thickness);
		final IntListPreference lineSpacing = (IntListPreference) U1().O0("prefs:text:lineSpacing");
		// Line spacing is an int range shown divided by ten. For example, min 5 and max 20 give 16
		// entries, "0.5" to "2.0".
		final int itemCount = params.lineSpacing.maxValue - params.lineSpacing.minValue + 1;
		final String[] values = new String[itemCount];
		for (int i = 0; i < itemCount; ++i) {
			// String.format uses the default locale, so the decimal separator may be a comma.
			values[i] = String.format("%.1f", (params.lineSpacing.minValue + i) / 10f);
		}
		lineSpacing.d1(values);
		lineSpacing.c1(values);
		lineSpacing.setOption(params.lineSpacing);
		((IntListPreference) U1().O0("prefs:text:alignment")).setOption(params.alignment);
		((BooleanPreference) U1().O0("prefs:text:autoHyphenations")).setOption(params.autoHyphenation);
	}
}
