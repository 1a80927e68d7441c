package resources;

import app.zalnemex.R;

/**
 * View ids looked up in the app's layouts.
 */
public final class ViewIds {
	public static int firstButton = R.id.firstButton;
	public static int secondButton = R.id.secondButton;
	public static int pathText = R.id.lfc_path_text;
	public static int upButton = R.id.lfc_up_button;
	public static int okButton = R.id.lfc_ok_button;
	public static int cancelButton = R.id.lfc_cancel_button;
	public static int fileList = R.id.lfc_file_list;
	public static int fieldLabel = R.id.bi_field_label;
	public static int fieldUnderline = R.id.bi_field_underline;
	public static int textField = R.id.bi_text_field;
	public static int languageFilterField = R.id.bi_language_filter_field;
	public static int languageFilterUnderline = R.id.bi_language_filter_underline;
	public static int languageFilterClear = R.id.bi_language_filter_clear;
	public static int languageList = R.id.bi_language_list;
	public static int languageEmptyView = R.id.bi_language_empty;
	public static int languageApplyButton = R.id.bi_language_apply;
	public static int languageCloseButton = R.id.bi_language_close;
	public static int languageRadioButton = R.id.bi_language_radio;
	public static int languageName = R.id.bi_language_name;
	public static int seriesDialogTitle = R.id.bi_series_dialog_title;
	public static int seriesTitleUnderline = R.id.bi_series_title_underline;
	public static int seriesTitleField = R.id.bi_series_title_field;
	public static int seriesIndexUnderline = R.id.bi_series_index_underline;
	public static int seriesIndexField = R.id.bi_series_index_field;
}
