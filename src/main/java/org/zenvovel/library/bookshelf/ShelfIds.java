package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * View ids of the navigation bar on the book info screens (R.id): the bar, home, back, forward,
 * shelves and the bookmark button.
 */
public final class ShelfIds {
	public static int buttonBar = R.id.navigation_bar;
	public static int syncButton = R.id.navigation_home;
	public static int opdsButton = R.id.navigation_back;
	public static int folderButton = R.id.navigation_forward;
	public static int bookshelfButton = R.id.navigation_shelves;
	public static int shareButton = R.id.bookmark;
}
