/*
 * Keeps the R.string ids for the texts of the library grid and its search in static fields,
 * grouped as selection, upload retry, server and file errors, loading states and search results.
 * Each field holds a resource id rather than text, so callers must resolve it through a Context
 * before showing it.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Texts of the library grid and its search (R.string).
 */
abstract class Strings {
	/**
	 * Not final, so these ids are not compile-time constants and can't be used as switch case
	 * labels.
	 */
	static int selected = R.string.bks_selected;
	static int retryUpload = R.string.bks_retry_upload;
	static int serverErrorWithMessage = R.string.bks_server_error_with_message;
	static int serverError = R.string.bks_server_error;
	static int errorNoHashes = R.string.bks_error_no_hashes;
	static int errorFileMissing = R.string.bks_error_file_missing;
	static int errorFileEmpty = R.string.bks_error_file_empty;
	static int errorFileUnreadable = R.string.bks_error_file_unreadable;
	static int errorUnsupportedFormat = R.string.bks_error_unsupported_format;
	static int errorFileTooLarge = R.string.bks_error_file_too_large;
	static int errorUnexpectedStatus = R.string.bks_error_unexpected_status;
	static int errorHttp = R.string.bks_error_http;
	static int errorUnknown = R.string.bks_error_unknown;
	static int loading = R.string.bks_loading;
	static int loadingFailed = R.string.bks_loading_failed;
	static int localBooks = R.string.bks_local_books;
	static int nothingFound = R.string.bks_nothing_found;
	static int searchResultsFor = R.string.bks_search_results_for;
}
