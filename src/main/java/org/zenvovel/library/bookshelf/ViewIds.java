package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * View ids of the bookshelf views (R.id).
 */
public abstract class ViewIds {
	public static int books = R.id.books;
	public static int cover = R.id.cover;
	public static int expandArrow = R.id.expand_arrow;
	public static int folderCover = R.id.folder_cover;
	public static int folderSubtitle = R.id.folder_subtitle;
	public static int folderTitle = R.id.folder_title;
	public static int footerCancel = R.id.footer_cancel;
	public static int footerIdle = R.id.footer_idle;
	public static int footerProgress = R.id.footer_progress;
	public static int footerSearchIcon = R.id.footer_search_icon;
	public static int footerSearchText = R.id.footer_search_text;
	public static int secondaryCover = R.id.secondary_cover;
	public static int subtitle = R.id.subtitle;
	public static int title = R.id.title;
	public static int refreshIndicator = R.id.refresh_indicator;
}
