package resources;

import app.zalnemex.R;

/**
 * Layout resource ids of the preference rows.
 */
public final class Layouts {
	public static int dualButtonPreference = R.layout.dual_button_preference;
	public static int extendedListItem = R.layout.pref_list_item_choice;
	public static int textThicknessPreference = R.layout.pref_text_thickness;
}
