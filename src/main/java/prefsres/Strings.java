/*
 * Static int fields holding the R.string ids for the tap zones editor's title, its zone dialog,
 * zone removal and the cannot_change_last_toggle_bars message.
 */
package prefsres;

import app.zalnemex.R;

/**
 * Strings of the tap zones editor.
 */
public abstract class Strings {
	public static int tap_zones_title = R.string.tap_zones_title;
	public static int zone_dialog_title = R.string.tap_zones_zone_dialog_title;
	public static int cannot_change_last_toggle_bars = R.string.tap_zones_cannot_change_last_toggle_bars;
	public static int remove_zone = R.string.tap_zones_remove_zone;
}
