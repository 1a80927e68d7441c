package org.zenvovel.prefs;

import android.os.Bundle;

import style.StyleLoader;
import style.StyleOptions;

import app.reader.display.ColorProfile;

import res.PrefsXml;

/**
 * Switches for which CSS properties of the Base style apply, plus the mode for CSS-defined colors.
 */
public class CSSFragment extends BaseFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		P1(PrefsXml.cssSettings);

		final StyleOptions options = StyleLoader.get(u(), "Base").options;
		final ColorProfile profile = ColorProfile.fromSettings(u());

		((BooleanPreference)U1().O0("prefs:css:fontFamily")).bind(options.fontFamily);
		((BooleanPreference)U1().O0("prefs:css:fontSize")).bind(options.fontSize);
		((BooleanPreference)U1().O0("prefs:css:textAlignment")).bind(options.textAlignment);
		((BooleanPreference)U1().O0("prefs:css:margins")).bind(options.margins);

		final EnumPreference cssColors = (EnumPreference)U1().O0("prefs:colors:cssDefinedColors");
		cssColors.bind(profile.cssMode, mode -> ((ColorProfile.WallpaperMode)mode).stringResourceId);
	}
}
