package resources;

import app.zalnemex.R;

/**
 * Layouts of the library's own screens and dialogs (R.layout).
 */
public final class LayoutIds {
	public static int localFileChooser = R.layout.local_file_chooser;
	public static int editTitleDialog = R.layout.edit_title_dialog;
	public static int languageDialog = R.layout.language_dialog;
	public static int languageListItem = R.layout.language_list_item;
	public static int editSeriesDialog = R.layout.edit_series_dialog;
}
