/*
 * Gathers view ids from R.id under static names for menus, the dictionary list, recent-book
 * entries, the network book list, the reader and the editors. Callers pass these fields to
 * findViewById or ViewFinder instead of using R.id. The fields are public and not final, so a
 * reassignment changes what every later lookup finds.
 */
package app.ui;

import app.zalnemex.R;

public abstract class ViewIds {
  public static int imageView = R.id.image_view;
  public static int imageViewTitle = R.id.image_view_title;
  public static int menuItems = R.id.md_menu_items;
  public static int dictionaryListLayout = R.id.menu_item_dictionary_list_layout;
  public static int dictionaryListScrollView = R.id.menu_item_dictionary_list_scrollview;
  public static int dictionaryListArrowView = R.id.menu_item_dictionary_list_arrow_view;
  /**
   * The title, subtitle container and subtitle text ids that BookMenus looks up in each row. If
   * the item layout is changed, these views must stay in it.
   */
  public static int titleTextId = R.id.menu_item_title;
  public static int subtitleContainerId = R.id.menu_item_subtitle_container;
  public static int subtitleTextId = R.id.menu_item_subtitle;
  public static int checkbox = R.id.menu_item_checkbox;
  public static int checkboxText = R.id.menu_item_checkbox_text;
  public static int dictionaryTypeCode = R.id.dictionary_item_type_code;
  public static int dictionaryTypeName = R.id.dictionary_item_type_name;
  public static int dictionaryTitle = R.id.dictionary_item_title;
  public static int dictionaryDescription = R.id.dictionary_item_description;
  public static int dictionaryOwner = R.id.dictionary_item_owner;
  public static int dictionaryMenu = R.id.dictionary_item_menu;
  public static int mainMenuOpenBook = R.id.mainmenu_openBook;
  public static int mainMenuLibrary = R.id.mainmenu_library;
  public static int mainMenuOpenNetworkLibrary = R.id.mainmenu_openNetworkLibrary;
  public static int mainMenuRefresh = R.id.mainmenu_refresh;
  public static int mainMenuCloudSync = R.id.mainmenu_cloud_sync;
  public static int mainMenuToggleFullscreen = R.id.mainmenu_toggleFullscreenMode;
  public static int mainMenuDisconnect = R.id.mainmenu_disconnectFromDevice;
  public static int mainMenuOpenRecentBook = R.id.mainmenu_openRecentBook;
  /**
   * There are fourteen fixed slots, recentBook1 to recentBook14, each a separate id rather than
   * one computed from an index.
   */
  public static int recentBook1 = R.id.mainmenu_recentBook1;
  public static int recentBook2 = R.id.mainmenu_recentBook2;
  public static int recentBook3 = R.id.mainmenu_recentBook3;
  public static int recentBook4 = R.id.mainmenu_recentBook4;
  public static int recentBook5 = R.id.mainmenu_recentBook5;
  public static int recentBook6 = R.id.mainmenu_recentBook6;
  public static int recentBook7 = R.id.mainmenu_recentBook7;
  public static int recentBook8 = R.id.mainmenu_recentBook8;
  public static int recentBook9 = R.id.mainmenu_recentBook9;
  public static int recentBook10 = R.id.mainmenu_recentBook10;
  public static int recentBook11 = R.id.mainmenu_recentBook11;
  public static int recentBook12 = R.id.mainmenu_recentBook12;
  public static int recentBook13 = R.id.mainmenu_recentBook13;
  public static int recentBook14 = R.id.mainmenu_recentBook14;
  public static int noBooksUsedMessage = R.id.no_books_used_message;
  public static int pluginsListEmpty = R.id.plugins_list_empty;
  public static int networkBookListCover = R.id.network_book_list_cover;
  public static int networkBookListList = R.id.network_book_list_list;
  public static int menuButton = R.id.menu_button;
  /**
   * The reader widget inside the reader activity layout.
   */
  public static int readerWidget = R.id.reader_widget;
  /**
   * Views of the bookmark editor (EditBookmarkFragment) and of the style editor (EditStyleActivity).
   */
  public static int controlIdG = R.id.edit_style_title;
  /**
   * The rest of this group splits into bookmark-editor ids (bookmark_) and style-editor ids
   * (edit_style_) for the color and name rows.
   */
  public static int controlIdI = R.id.bookmark_save_button;
  public static int controlIdK = R.id.bookmark_text_edit;
  public static int controlIdM = R.id.edit_style_color_picker;
  public static int controlIdN = R.id.edit_style_color_row;
  public static int controlIdO = R.id.edit_style_color_panel;
  public static int controlIdP = R.id.edit_style_name_row;
  /**
   * The color group has a picker, a row, a panel and a hex field, all under the edit_style_color
   * prefix.
   */
  public static int controlIdQ = R.id.edit_style_color_hex;
  public static int controlIdR = R.id.edit_style_name_label;
  public static int controlIdS = R.id.edit_style_name_edit;
  public static int controlIdT = R.id.edit_style_name_edit_panel;
  /**
   * The name group has a row, a label, an edit field, its panel, a toggle and a name view.
   */
  public static int controlIdU = R.id.edit_style_name_toggle;
  public static int controlIdV = R.id.edit_style_name;
}
