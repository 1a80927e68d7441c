/*
 * Maps short names to R.layout ids so other code names layouts through these fields. They are
 * public static fields without final, so any code can reassign them at run time.
 */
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
	public static int activity = R.layout.book_info_activity;
	public static int infoRow = R.layout.bi_info_row;
	public static int actionRow = R.layout.bi_action_row;
	public static int plainRow = R.layout.bi_plain_row;
}
