/*
 * Maps names to the R.id view ids looked up in the app's layouts: the dual-button preference, the
 * local file chooser (lfc_ ids), the book info screen and its dialogs (bi_ ids), and the thickness
 * and expanded preference panels. The fields are public static and not final, so they can be
 * reassigned.
 */
package resources;

import app.zalnemex.R;

/**
 * View ids looked up in the app's layouts.
 */
public final class ViewIds {
	public static int firstButton = R.id.firstButton;
	public static int secondButton = R.id.secondButton;
	/**
	 * The local file chooser's ids: the path text, the up, OK and cancel buttons, and the file
	 * list.
	 */
	public static int pathText = R.id.lfc_path_text;
	public static int upButton = R.id.lfc_up_button;
	public static int okButton = R.id.lfc_ok_button;
	public static int cancelButton = R.id.lfc_cancel_button;
	public static int fileList = R.id.lfc_file_list;
	public static int fieldLabel = R.id.bi_field_label;
	public static int fieldUnderline = R.id.bi_field_underline;
	public static int textField = R.id.bi_text_field;
	/**
	 * The language dialog's ids: a filter field with its underline and clear button, the list and
	 * its empty view, apply and close buttons, and each item's radio button and name.
	 */
	public static int languageFilterField = R.id.bi_language_filter_field;
	public static int languageFilterUnderline = R.id.bi_language_filter_underline;
	public static int languageFilterClear = R.id.bi_language_filter_clear;
	public static int languageList = R.id.bi_language_list;
	public static int languageEmptyView = R.id.bi_language_empty;
	public static int languageApplyButton = R.id.bi_language_apply;
	public static int languageCloseButton = R.id.bi_language_close;
	public static int languageRadioButton = R.id.bi_language_radio;
	public static int languageName = R.id.bi_language_name;
	/**
	 * The series dialog's ids: its title, plus a field and underline for each of the series title
	 * and the index.
	 */
	public static int seriesDialogTitle = R.id.bi_series_dialog_title;
	public static int seriesTitleUnderline = R.id.bi_series_title_underline;
	public static int seriesTitleField = R.id.bi_series_title_field;
	public static int seriesIndexUnderline = R.id.bi_series_index_underline;
	public static int seriesIndexField = R.id.bi_series_index_field;
	public static int scroll = R.id.bi_scroll;
	public static int infoContainer = R.id.bi_info_container;
	public static int label = R.id.bi_label;
	public static int value = R.id.bi_value;
	public static int rowAction = R.id.bi_row_action;
	public static int actionTitle = R.id.bi_action_title;
	public static int divider = R.id.bi_divider;
	public static int drmCard = R.id.bi_drm_card;
	public static int verifyButton = R.id.bi_verify_button;
	public static int drmInfo = R.id.bi_drm_info;
	public static int drmActions = R.id.bi_drm_actions;
	public static int actionDivider = R.id.bi_action_divider;
	public static int fileSection = R.id.bi_file_section;
	public static int cover = R.id.bi_cover;
	public static int moreButton = R.id.bi_more_button;
	public static int readButton = R.id.bi_read_button;
	public static int downloadButton = R.id.bi_download_button;
	public static int annotationSection = R.id.bi_annotation_section;
	public static int annotation = R.id.bi_annotation;
	/**
	 * This thicknessPreview is an R.id, while the NookScreen field of the same name is an R.string
	 * id.
	 */
	public static int thicknessPreview = R.id.thickness_preview;
	/**
	 * Named rangeControls here but bound to R.id.pref_expanded_panel, so a layout search has to
	 * use the id name.
	 */
	public static int rangeControls = R.id.pref_expanded_panel;
}
