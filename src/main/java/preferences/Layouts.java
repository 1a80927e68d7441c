package preferences;

import app.zalnemex.R;

/**
 * Layout resource ids of the preference screens.
 */
public abstract class Layouts {
	/** Inline slider control of InlineSliderPreference: a Slider between two label TextViews. */
	public static int inlineSlider = R.layout.pref_inline_slider;
	/** Dialog body of InfoPreference: a single TextView that shows the info text. */
	public static int infoDialog = R.layout.pref_info_dialog;
	/** Widget of a font folder row in FontsPathFragment, holding the remove button. */
	public static int folderWidget = R.layout.pref_folder_widget;
}
