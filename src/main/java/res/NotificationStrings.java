package res;

import app.zalnemex.R;

/**
 * String resource ids of the "book file modified" notification that BookCollection posts.
 */
public final class NotificationStrings {
	/** Ticker and title. */
	public static int modifiedTitle = R.string.book_modified_notification_title;
	/** Text; takes the file's short name. */
	public static int modifiedText = R.string.book_modified_notification_text;
	/** Name of the notification channel. */
	public static int modifiedChannel = R.string.book_modified_notification_channel;
}
