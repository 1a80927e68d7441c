/*
 * Static int fields copy R.layout ids; they are not final, so each read returns whatever value was
 * last assigned.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Layouts of the shelf list items and library grid rows (R.layout).
 */
public abstract class Layouts {
	/**
	 * EntryCardHolder.create inflates its view type directly as a layout, so this id and entryRow
	 * also serve as view types for entry rows.
	 */
	public static int entryCard = R.layout.shelf_entry_card;
	public static int entryRow = R.layout.shelf_entry_row;
	public static int folder = R.layout.shelf_folder;
	public static int footer = R.layout.shelf_footer;
	public static int groupHeader = R.layout.shelf_group_header;
	public static int section = R.layout.shelf_section;
	public static int bookCoverItem = R.layout.book_cover_item;
	public static int bookListItem = R.layout.book_list_item;
	public static int catalogEntryCard = R.layout.catalog_entry_card;
	public static int catalogEntryListItem = R.layout.catalog_entry_list_item;
	public static int loadMoreItem = R.layout.load_more_item;
	public static int searchGroup = R.layout.search_group;
	public static int searchHeader = R.layout.search_header;
}
