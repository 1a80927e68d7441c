/*
 * Names the XML preference screens of margins, library shelves, library catalogues and further
 * styles.
 */
package res;

import app.zalnemex.R;

/**
 * Preference screens (res/xml) of the settings.
 */
public abstract class PreferenceXml {
	public static int margins = R.xml.prefs_margins;
	public static int libraryShelves = R.xml.prefs_library_shelves;
	public static int libraryCatalogues = R.xml.prefs_library_catalogues;
	public static int moreStyles = R.xml.prefs_more_styles;
}
