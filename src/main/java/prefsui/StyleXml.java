package prefsui;

import app.zalnemex.R;

/**
 * Preference screen (res/xml) of one text style.
 */
public abstract class StyleXml {
	public static int styleScreen = R.xml.prefs_style;
}
