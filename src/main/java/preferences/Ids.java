/*
 * Static int fields holding the R.id values of the inline preference rows; they are not final, so
 * they are not compile-time constants.
 */
package preferences;

import app.zalnemex.R;

/**
 * View ids of the inline preference rows.
 */
public abstract class Ids {
	public static int controlContainer = R.id.pref_control_container;
	public static int expandedPanel = R.id.pref_expanded_panel;
	public static int sliderLeftLabel = R.id.slider_left_label;
	public static int sliderRightLabel = R.id.slider_right_label;
	public static int slider = R.id.slider;
	public static int removeButton = R.id.remove_button;
}
