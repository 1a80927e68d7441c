/*
 * Static, non-final int fields holding the R.string ids for the footer layout choices, the battery
 * display choices, the read-aloud substitutions summary and the font folder screen.
 */
package preferences;

import app.zalnemex.R;

/**
 * Strings of the footer and read-aloud settings.
 */
public abstract class Strings {
	/**
	 * Three footer layout choices follow, then four battery display modes, one of which hides the
	 * battery.
	 */
	public static int footerLayoutAuto = R.string.footer_layout_auto;
	public static int footerLayoutSingleLine = R.string.footer_layout_single_line;
	public static int footerLayoutTwoLines = R.string.footer_layout_two_lines;
	public static int batteryAsText = R.string.battery_as_text;
	public static int batteryAsIcon = R.string.battery_as_icon;
	public static int batteryAsTextAndIcon = R.string.battery_as_text_and_icon;
	public static int batteryHidden = R.string.battery_hidden;
	public static int ttsSubstitutionsSummary = R.string.tts_substitutions_summary;
	public static int fontsPathTitle = R.string.pref_fonts_path_title;
	public static int addFolderSummary = R.string.pref_fonts_add_folder_summary;
}
