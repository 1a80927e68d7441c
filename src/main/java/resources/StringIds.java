/*
 * Maps names to the R.string ids of the book info screen: row labels, edit dialog titles, messages
 * and hints, renew and return actions, download states and validation errors. The fields are
 * public, static and not final, so they can be reassigned.
 */
package resources;

import app.zalnemex.R;

/**
 * Texts of the book info screen and its edit dialogs (R.string).
 */
public final class StringIds {
	/**
	 * Authors, tags and series each get a Label, Title, Message and Hint entry; authors and tags
	 * also have a separate singular-named label resource.
	 */
	public static int authorLabel = R.string.bi_author_label;
	public static int authorsLabel = R.string.bi_authors_label;
	public static int authorsTitle = R.string.bi_authors_title;
	public static int authorsMessage = R.string.bi_authors_message;
	public static int authorsHint = R.string.bi_authors_hint;
	public static int tagLabel = R.string.bi_tag_label;
	public static int tagsLabel = R.string.bi_tags_label;
	public static int tagsTitle = R.string.bi_tags_title;
	public static int tagsMessage = R.string.bi_tags_message;
	public static int tagsHint = R.string.bi_tags_hint;
	public static int seriesLabel = R.string.bi_series_label;
	public static int seriesTitle = R.string.bi_series_title;
	public static int seriesMessage = R.string.bi_series_message;
	public static int seriesHint = R.string.bi_series_hint;
	/**
	 * titleLabel and bookTitleLabel point at two different resources, so changing one text does
	 * not change the other.
	 */
	public static int titleLabel = R.string.bi_title_label;
	public static int bookTitleLabel = R.string.bi_book_title_label;
	public static int languageLabel = R.string.bi_language_label;
	public static int encodingLabel = R.string.bi_encoding_label;
	public static int encodingDialogTitle = R.string.bi_encoding_dialog_title;
	public static int fileLabel = R.string.bi_file_label;
	public static int cloudLabel = R.string.bi_cloud_label;
	public static int cloudValue = R.string.bi_cloud_value;
	public static int protectionLabel = R.string.bi_protection_label;
	public static int protectionValue = R.string.bi_protection_value;
	public static int providerLabel = R.string.bi_provider_label;
	public static int statusLabel = R.string.bi_status_label;
	public static int copyQuotaLabel = R.string.bi_copy_quota_label;
	public static int expirationLabel = R.string.bi_expiration_label;
	/**
	 * The renew, online renew and return texts sit next to the protection, provider, status, copy
	 * quota and expiration labels.
	 */
	public static int renewOneDay = R.string.bi_renew_one_day;
	public static int renewOneWeek = R.string.bi_renew_one_week;
	public static int renewOnline = R.string.bi_renew_online;
	public static int returnBook = R.string.bi_return_book;
	public static int reloadDialogTitle = R.string.bi_reload_title;
	public static int reloadDialogMessage = R.string.bi_reload_message;
	public static int reloadDialogConfirm = R.string.bi_reload_confirm;
	/**
	 * Four status texts: downloadedIdle and downloadedInProgress, then idle and inProgress. They
	 * pair a downloaded or plain state with idle or in progress; progressFormat and downloadError
	 * follow them.
	 */
	public static int downloadedIdle = R.string.bi_downloaded_idle;
	public static int downloadedInProgress = R.string.bi_downloaded_in_progress;
	public static int idle = R.string.bi_idle;
	public static int inProgress = R.string.bi_in_progress;
	public static int progressFormat = R.string.bi_progress_format;
	public static int downloadError = R.string.bi_download_error;
	/**
	 * The two validation texts of the series dialog: one for an empty series title and one for an
	 * index that is not valid.
	 */
	public static int emptySeriesTitleError = R.string.bi_empty_series_title;
	public static int invalidSeriesIndexError = R.string.bi_invalid_series_index;
}
