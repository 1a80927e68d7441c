/*
 * Keeps the R.id values of the bookshelf layouts' views in static fields, so the shelf code can
 * find covers, cards, group headers, footers and marks by name. Each field holds an id and not a
 * view; looking one up with findViewById only succeeds in a layout that contains a view with that
 * id.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * View ids of the bookshelf views (R.id).
 */
public abstract class ViewIds {
	/**
	 * The fields are not final, so they are not compile-time constants and can't be case labels in
	 * a switch over view ids.
	 */
	public static int books = R.id.books;
	public static int cover = R.id.cover;
	public static int expandArrow = R.id.expand_arrow;
	public static int folderCover = R.id.folder_cover;
	public static int folderSubtitle = R.id.folder_subtitle;
	public static int folderTitle = R.id.folder_title;
	/**
	 * The five footer ids cover its idle, progress and cancel parts and the search icon and text.
	 */
	public static int footerCancel = R.id.footer_cancel;
	public static int footerIdle = R.id.footer_idle;
	public static int footerProgress = R.id.footer_progress;
	public static int footerSearchIcon = R.id.footer_search_icon;
	public static int footerSearchText = R.id.footer_search_text;
	public static int secondaryCover = R.id.secondary_cover;
	public static int subtitle = R.id.subtitle;
	public static int title = R.id.title;
	public static int refreshIndicator = R.id.refresh_indicator;
	/**
	 * From here on the resource names carry a bks_ prefix that the field names drop, and a few
	 * field names reorder the words, as coverCard for bks_cover_card.
	 */
	public static int coverCard = R.id.bks_cover_card;
	public static int cardSubtitle = R.id.bks_card_subtitle;
	public static int cardTitle = R.id.bks_card_title;
	public static int cardCover = R.id.bks_card_cover;
	public static int selectionMark = R.id.bks_selection_mark;
	public static int missingFileMark = R.id.bks_missing_file_mark;
	public static int cloudMark = R.id.bks_cloud_mark;
	public static int downloadProgress = R.id.bks_download_progress;
	public static int statusIcon = R.id.bks_status_icon;
	/**
	 * The group ids belong to a shelf group: its title, its more link, a status block with its
	 * text and a retry control, and the list of its books.
	 */
	public static int groupTitle = R.id.bks_group_title;
	public static int groupMore = R.id.bks_group_more;
	public static int groupStatusBlock = R.id.bks_group_status_block;
	public static int groupStatusText = R.id.bks_group_status_text;
	public static int groupRetry = R.id.bks_group_retry;
	public static int groupList = R.id.bks_group_list;
	public static int loadMoreButton = R.id.bks_load_more_button;
	public static int loadMoreProgress = R.id.bks_load_more_progress;
	/**
	 * The header ids follow the same pattern as the group ids, with a title, status, more link and
	 * arrow.
	 */
	public static int headerTitle = R.id.bks_header_title;
	public static int headerStatus = R.id.bks_header_status;
	public static int headerMore = R.id.bks_header_more;
	public static int headerArrow = R.id.bks_header_arrow;
	public static int coverTitle = R.id.bks_cover_title;
	public static int coverAuthor = R.id.bks_cover_author;
	public static int coverImage = R.id.bks_cover_image;
	public static int coverPlaceholder = R.id.bks_cover_placeholder;
	public static int coverProgress = R.id.bks_cover_progress;
	/**
	 * These three ids carry menu in their names, yet they are kept here rather than in
	 * MenuItemIds.
	 */
	public static int menuRemoveFromRecent = R.id.bks_menu_remove_from_recent;
	public static int menuRetryUpload = R.id.bks_menu_retry_upload;
	public static int menuRemoveLabel = R.id.bks_menu_remove_label;
}
