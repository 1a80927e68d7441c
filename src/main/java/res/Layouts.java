package res;

import app.zalnemex.R;

/**
 * Layouts of the preference dialogs.
 */
public abstract class Layouts {
	public static int list_item_choice = R.layout.pref_list_item_choice;
	public static int checked_action_preference = R.layout.checked_action_preference;
}
