package prefsres;

import app.zalnemex.R;

/**
 * Layout of the tap zones editor.
 */
public abstract class Layouts {
	public static int tap_zones_activity = R.layout.tap_zones_activity;
}
