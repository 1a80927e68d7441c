package res;

import app.zalnemex.R;

/**
 * Preference screens (res/xml) of the CSS and advanced text settings.
 */
public abstract class PrefsXml {
	public static int cssSettings = R.xml.prefs_css;
	public static int advancedTextSettings = R.xml.prefs_advanced;
}
