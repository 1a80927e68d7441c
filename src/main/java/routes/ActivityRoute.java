package routes;

import android.content.Context;
import android.content.Intent;

/**
 * The application's own activity actions. Each action string is "android.fbreader.action."
 * followed by the constant's name (the namespace of the app's other literal actions, e.g.
 * "android.fbreader.action.LIBRARY_PREFERENCES"); the activity that handles it declares that
 * action in its manifest intent filter. The intents are addressed to this application's package
 * only, so no other app that declares the same action can take them.
 */
public enum ActivityRoute {
	/** Opens the book put in the intent (or the last one) through the launcher FBReader. */
	VIEW,
	/** Opens a book and starts reading it aloud; handled by the launcher FBReader. */
	READ_ALOUD,
	/** Lets the user pick a book file, then opens it; handled by the launcher FBReader. */
	PICK_FILE,
	/** The library (bookshelf) screen, LibraryActivity. */
	LIBRARY,
	/** The settings screen, PreferenceActivity (extra "open_screen" names a sub-screen). */
	PREFERENCES,
	/** The info screen of the book in the intent, opened from the reader (BookInfoActivity). */
	BOOK_INFO,
	/** The info screen of the book in the intent, opened from the library (LibraryBookInfoActivity). */
	LIBRARY_BOOK_INFO,
	/** The bookmark list of the book in the intent. */
	BOOKMARKS,
	/** The editor of the bookmark in the intent. */
	EDIT_BOOKMARK,
	/** The table of contents of the book in the intent. */
	TABLE_OF_CONTENTS,
	/** Asks what to do with a book file that changed on disk (BookModifiedActivity). */
	BOOK_MODIFIED;

	private static final String PREFIX = "android.fbreader.action.";

	public String action() {
		return PREFIX + name();
	}

	/**
	 * An intent of this action, resolved within this application's package only.
	 */
	public Intent createIntent(Context context) {
		return new Intent(action()).setPackage(context.getPackageName());
	}
}
