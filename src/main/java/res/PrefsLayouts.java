package res;

import app.zalnemex.R;

/**
 * Widget layouts of the preferences.
 */
public abstract class PrefsLayouts {
	public static int colorPreference = R.layout.pref_color_widget;
}
