/*
 * Keeps the R.id value of each item of the book context menu in a static field named exactly like
 * its resource, so other code can refer to the items through this class rather than through R.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Item ids of the book context menu (R.id).
 */
public abstract class MenuItemIds {
	/**
	 * The fields are not final, so they are not compile-time constants and can't be case labels of
	 * a switch; item ids must be compared with them in if/else chains.
	 */
	public static int menu_add_label = R.id.menu_add_label;
	public static int menu_add_to_favorites = R.id.menu_add_to_favorites;
	public static int menu_book_files = R.id.menu_book_files;
	public static int menu_book_info = R.id.menu_book_info;
	public static int menu_download = R.id.menu_download;
	public static int menu_drm_status = R.id.menu_drm_status;
	public static int menu_open_book = R.id.menu_open_book;
	public static int menu_remove_from_favorites = R.id.menu_remove_from_favorites;
	public static int menu_select = R.id.menu_select;
	public static int menu_select_single_with_labels = R.id.menu_select_single_with_labels;
	public static int menu_select_single_without_labels = R.id.menu_select_single_without_labels;
	public static int menu_sync = R.id.menu_sync;
}
