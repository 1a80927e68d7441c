/*
 * View ids inside RangePreference's row: an alternate view, the edit text, and the decrease and
 * increase buttons.
 */
package prefsui;

import app.zalnemex.R;

/**
 * View ids of RangePreference's row.
 */
public abstract class RangeViewIds {
	public static int alternateViewId = R.id.pref_range_alternate;
	public static int editTextId = R.id.pref_range_edit;
	public static int decreaseButtonId = R.id.pref_range_decrease;
	public static int increaseButtonId = R.id.pref_range_increase;
}
