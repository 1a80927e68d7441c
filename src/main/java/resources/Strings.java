package resources;

import app.zalnemex.R;

/**
 * String resource ids of the missing-book notification of the cloud sync.
 */
public final class Strings {
	public static int MISSING_TITLE = R.string.missing_book_title;
	public static int MISSING_TEXT = R.string.missing_book_message;
	public static int MISSING_ACTION = R.string.missing_book_action;
	public static int CHANNEL = R.string.missing_book_channel;
}
