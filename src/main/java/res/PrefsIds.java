/*
 * Names the view ids of the colour view and of the checked action row's toggle switch and two
 * areas.
 */
package res;

import app.zalnemex.R;

/**
 * View ids of the preference widgets.
 */
public abstract class PrefsIds {
	public static int colorView = R.id.pref_color_view;
	public static int toggle_switch = R.id.checked_action_toggle_switch;
	public static int primary_area = R.id.checked_action_primary_area;
	public static int secondary_area = R.id.checked_action_secondary_area;
}
