package res;

import app.zalnemex.R;

/**
 * String resource ids of the library screens.
 */
public final class Strings {
	/** Generic text shown when a download fails without a description. */
	public static int downloadError = R.string.download_error;
	/** Message of the missing-book screen; takes the book title. */
	public static int missingBookMessage = R.string.missing_book_message;
	public static int bookDownloaded = R.string.book_downloaded;
	public static int downloadFailed = R.string.download_failed;
}
