/*
 * Holds dimension resource IDs as public static ints for the bookshelf layout code. The first
 * group are literal IDs, and the rest come from the app's generated R.dimen class.
 * BookEntryViewHolder reads outerPadding and innerPadding when sizing cards.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

public abstract class BookshelfDimens {
	public static int dimen01 = 2131165271;
	public static int dimen02 = 2131165273;
	public static int dimen03 = 2131165280;
	public static int dimen04 = 2131165281;
	public static int dimen05 = 2131165282;
	public static int dimen06 = 2131165283;
	public static int dimen07 = 2131165284;
	public static int dimen08 = 2131165285;
	public static int dimen09 = 2131165289;
	public static int dimen10 = 2131165298;
	public static int dimen11 = 2131165299;
	public static int dimen12 = 2131165300;
	public static int dimen13 = 2131165303;
	public static int dimen14 = 2131165320;
	public static int dimen15 = 2131165321;
	public static int dimen16 = 2131165329;
	public static int dimen17 = 2131165330;
	/**
	 * outerPadding is subtracted from both sides of the screen width in calculateCoverWidth.
	 * innerPadding is the gap subtracted from each column width in calculateColumnWidth.
	 */
	public static int outerPadding = 2131165331;
	public static int innerPadding = 2131165332;
	/**
	 * These entries resolve through R.dimen instead of literal values.
	 */
	public static int chipRadius = R.dimen.bks_chip_radius;
	public static int columnSpacing = R.dimen.bks_column_spacing;
	public static int gapSmall = R.dimen.bks_gap_small;
	public static int gapTiny = R.dimen.bks_gap_tiny;
	public static int gridMargin = R.dimen.bks_grid_margin;
	public static int minTapSize = R.dimen.bks_min_tap_size;
	public static int minTextBlockHeight = R.dimen.bks_min_text_block_height;
	public static int pageMargin = R.dimen.bks_page_margin;
	public static int bookInfoActionsWidth = R.dimen.bks_book_info_actions_width;
	public static int sidePadding = R.dimen.bks_side_padding;
	public static int itemSpacing = R.dimen.bks_item_spacing;
	public static int verticalGap = R.dimen.bks_vertical_gap;
	public static int headerInset = R.dimen.bks_header_inset;
}
