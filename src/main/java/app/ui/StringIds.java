/*
 * Gathers string resource ids under static names for the library, connection and permission
 * screens. Each field copies a generated R.string constant when the class is initialized. The
 * fields are public and not final, so code elsewhere can change what a name resolves to.
 */
package app.ui;

import app.zalnemex.R;

public abstract class StringIds {
  public static int mainBookListGroupName = R.string.main_book_list_group_name;
  public static int mainFavoritesGroupName = R.string.main_favorites_group_name;
  public static int mainLastSearchResultGroupName = R.string.main_lastsearchresult_group_name;
  public static int mainAuthorsGroupName = R.string.main_authors_group_name;
  public static int libraryRefreshDialogTitle = R.string.library_refresh_dialog_title;
  public static int librarySortTitleTitle = R.string.library_sort_title_title;
  public static int librarySortByAuthorTitle = R.string.library_sort_by_author_title;
  public static int librarySortBySeriesTitle = R.string.library_sort_by_series_title;
  public static int libraryTagSelectionDialogTitle = R.string.library_tag_selection_dialog_title;
  public static int unableToOpenConnection = R.string.unable_to_open_connection;
  public static int tapToReconnect = R.string.tap_to_reconnect;
  public static int filterHint = R.string.filter_hint;
  public static int noBooksUsedMessage = R.string.no_books_used_message;
  /**
   * These two ids use resource names in mixed case, unlike the snake_case names above.
   */
  public static int fileNotFound = R.string.fileNotFound;
  public static int permissionDenied = R.string.permissionDenied;
  /**
   * The f_ group keeps the resource names unchanged as field names and covers the storage and
   * directory permission prompts.
   */
  public static int f_perm_restart = R.string.f_perm_restart;
  public static int f_storage_perm_title = R.string.f_storage_perm_title;
  public static int f_perm_error = R.string.f_perm_error;
  public static int f_storage_perm_message = R.string.f_storage_perm_message;
  public static int f_permission_required = R.string.f_permission_required;
  public static int f_storage_grant = R.string.f_storage_grant;
  public static int f_grant_permission = R.string.f_grant_permission;
  public static int f_storage_path_desc = R.string.f_storage_path_desc;
  public static int f_perm_title = R.string.f_perm_title;
  public static int f_dir_grant = R.string.f_dir_grant;
  public static int f_open_tree = R.string.f_open_tree;
  /**
   * Points at the edit_style_title string, which has the same resource name as ViewIds.controlIdG
   * but is a separate string resource.
   */
  public static int stringF = R.string.edit_style_title;
}
