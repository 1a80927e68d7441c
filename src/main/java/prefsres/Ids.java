package prefsres;

import app.zalnemex.R;

/**
 * View and menu item ids of the tap zones editor.
 */
public abstract class Ids {
	public static int tap_zones_view = R.id.tap_zones_view;
	public static int menu_grid = R.id.tap_zones_menu_grid;
	public static int menu_add_zone = R.id.tap_zones_menu_add_zone;
	public static int menu_cancel_add_zone = R.id.tap_zones_menu_cancel_add_zone;
	public static int menu_reset = R.id.tap_zones_menu_reset;
	public static int menu_done = R.id.tap_zones_menu_done;
}
