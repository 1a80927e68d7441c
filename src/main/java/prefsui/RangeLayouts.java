package prefsui;

import app.zalnemex.R;

/**
 * Layout of RangePreference's row: the preference's own layout in a container, with the expandable editor.
 */
public abstract class RangeLayouts {
	public static int rangeControl = R.layout.pref_range_control;
}
