package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Menus of the library screen (R.menu).
 */
public abstract class MenuResources {
	public static int book_context_menu = R.menu.book_context_menu;
}
