package preferences;

import app.zalnemex.R;

/**
 * Preference screen (res/xml) of the footer settings.
 */
public abstract class XmlResources {
	public static int footerPreferences = R.xml.prefs_footer;
}
