/*
 * Binds the style-override settings screen to the options of the "Base" style and to the current
 * color profile. Four switches control whether the book's CSS font family, size, alignment and
 * margins are used. A list selects the CSS color mode. The background and text color preferences
 * receive their LongSetting by direct field assignment, which they then read when drawn and
 * summarised.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import style.StyleLoader;
import style.StyleOptions;

import app.reader.display.ColorProfile;

import res.PrefsXml;

public class CSSFragment extends BaseFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(PrefsXml.cssSettings);

		final StyleOptions options = StyleLoader.get(getContext(), "Base").options;
		final ColorProfile profile = ColorProfile.fromSettings(getContext());

		((BooleanPreference)getPreferenceScreen().findPreference("prefs:css:fontFamily")).bind(options.fontFamily);
		((BooleanPreference)getPreferenceScreen().findPreference("prefs:css:fontSize")).bind(options.cssFontSize);
		((BooleanPreference)getPreferenceScreen().findPreference("prefs:css:textAlignment")).bind(options.textAlignment);
		((BooleanPreference)getPreferenceScreen().findPreference("prefs:css:margins")).bind(options.margins);

		final EnumPreference cssColors = (EnumPreference)getPreferenceScreen().findPreference("prefs:colors:cssDefinedColors");
		cssColors.bind(profile.cssMode, mode -> ((ColorProfile.WallpaperMode)mode).stringResourceId);
		((ColorPreference)getPreferenceScreen().findPreference("prefs:colors:background")).colorSetting = profile.backgroundColor;
		((ColorPreference)getPreferenceScreen().findPreference("prefs:colors:text")).colorSetting = profile.textColor;
	}
}
