/*
 * Collects integer resource ids for the bookshelf package in public static fields: the
 * letter-named fields hold literal values, and the layout fields copy R.layout values when the
 * class is initialized. No field is final, so an assignment anywhere changes what every later
 * reader sees.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

public abstract class BookshelfResourceIdsSet {
	public static int resSetA = 2131492892;
	public static int resSetB = 2131492893;
	public static int resSetC = 2131492894;
	public static int resSetD = 2131492895;
	public static int resSetE = 2131492896;
	public static int resSetF = 2131492900;
	public static int resSetG = 2131492901;
	public static int resSetH = 2131492903;
	public static int resSetI = 2131492904;
	public static int resSetJ = 2131492905;
	public static int resSetK = 2131492907;
	public static int resSetL = 2131492908;
	public static int resSetM = 2131492909;
	public static int resSetN = 2131492910;
	public static int resSetO = 2131492911;
	public static int resSetP = 2131492912;
	public static int resSetQ = 2131492913;
	public static int resSetR = 2131492914;
	public static int resSetS = 2131492915;
	public static int resSetT = 2131492916;
	public static int resSetU = 2131492917;
	public static int resSetV = 2131492918;
	public static int resSetW = 2131492919;
	public static int resSetX = 2131492920;
	public static int resSetY = 2131492921;
	public static int resSetZ = 2131492922;
	/** Catalog link row: title and url TextViews (BookshelfResourceIds.ID_TAB_ICON, ID_TAB_LABEL). */
	public static int BOOKMARKS_STORE_CATALOG_ITEM_MAIN = R.layout.catalog_link_item;
	/**
	 * Each of these is read from R.layout once, at class initialization, not on every access.
	 */
	public static int folderItemLayout = R.layout.library_folder_item;
	public static int bookCardLayout = R.layout.bookshelf_entry_card;
	public static int bookListLayout = R.layout.bookshelf_entry_list;
	public static int menuHeaderLayout = R.layout.library_menu_header;
	public static int menuItemLayout = R.layout.library_menu_item;
	public static int searchItemWithSubtitle = R.layout.search_item_with_subtitle;
}
