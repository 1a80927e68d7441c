/*
 * Gathers the app's layout resource ids into named static fields so that other code does not refer
 * to R.layout directly. The fields are public and not final, so any code can reassign them.
 */
package app.ui;

import app.zalnemex.R;

public abstract class LayoutIds {
  public static int imageViewDialog = R.layout.image_view_dialog;
  public static int newLibraryMainTreeItem = R.layout.new_library_main_tree_item;
  public static int menuItemDictionary = R.layout.md_menu_item_dictionary;
  public static int menuItemDictionaryArrowView = R.layout.md_menu_item_dictionary_arrow_view;
  public static int dictionaryItem = R.layout.md_dictionary_item;
  public static int mainMenu = R.layout.md_main_menu;
  public static int pluginsListItem = R.layout.plugins_list_item;
  /**
   * The row layout that BookMenus inflates for each bookmark; it must contain the title and
   * subtitle views named in ViewIds.
   */
  public static int itemLayout = R.layout.md_menu_item;
  public static int recentBookListItem = R.layout.recent_book_list_item;
  public static int recentBookListItemWithError = R.layout.recent_book_list_item_with_error;
  public static int networkBookListCoverItem = R.layout.network_book_list_cover_item;
  public static int networkBookListItem = R.layout.network_book_list_item;
  public static int readerActivity = R.layout.reader_activity;
  public static int activity_fbreader = R.layout.activity_fbreader;
  /**
   * The bookmark editor's text row (EditBookmarkFragment), the style editor (EditStyleActivity)
   * and a row of the style list (BookmarkStyleAdapter).
   */
  public static int layoutC = R.layout.bookmark_edit_text;
  public static int layoutD = R.layout.edit_style_activity;
  public static int layoutJ = R.layout.bookmark_style_item;
  /**
   * Unlike imageViewDialog above, this points to the plain image_view layout.
   */
  public static int imageView = R.layout.image_view;
}
