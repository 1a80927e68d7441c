package prefsres;

import app.zalnemex.R;

/**
 * Menu of the tap zones editor.
 */
public abstract class Menus {
	public static int tap_zones = R.menu.tap_zones;
}
