/*
 * Holds string resource ids for the bookshelf screens as public static int fields. Most are read
 * from R.string, while a run in the middle holds literal numbers. Every field is non-final, so
 * none is a compile-time constant or usable as a switch case label, and any code may reassign one,
 * which changes every later lookup. Callers read them when needed, as in getString, getText,
 * setTitle and setMessage calls.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

public abstract class ResourceIds {
    /**
     * The fields up to catalogError are taken from R.string by name.
     */
    public static int downloadFailed = R.string.download_failed;
    public static int borrowDescription = R.string.entry_borrow_description;
    public static int downloadDescription = R.string.entry_download_description;
    public static int statusReserved = R.string.entry_status_reserved;
    public static int statusUnavailable = R.string.entry_status_unavailable;
    public static int shareFailed = R.string.entry_share_failed;
    public static int share = R.string.entry_share;
    public static int select = R.string.entry_select;
    public static int bookInfo = R.string.entry_book_info;
    public static int openSaved = R.string.entry_open_saved;
    public static int removeFromSaved = R.string.remove_from_saved;
    public static int saveForLater = R.string.save_for_later;
    public static int removeFromSavedFailed = R.string.remove_from_saved_failed;
    public static int saveForLaterFailed = R.string.save_for_later_failed;
    public static int removedFromSaved = R.string.removed_from_saved;
    public static int savedForLater = R.string.saved_for_later;
    public static int catalogError = R.string.catalog_error;
    /**
     * From here to drm_title_checking_licence_status, the ids are literal numbers rather than
     * R.string references, so their values are fixed at compile time.
     */
    public static int action_home = 2131886165;
    public static int delete = 2131886243;
    public static int settings_check_updates_summary = 2131887311;
    public static int book_drm_title = 2131886168;
    public static int delete_local_book_files = 2131886244;
    public static int sync_all_dialog_title = 2131887312;
    public static int book_info_menu_item = 2131886169;
    public static int delete_local_book_files_message = 2131886245;
    public static int sync_all_same_mode_message_delete = 2131887313;
    public static int menu_sync = 2131886173;
    public static int download_book = 2131886246;
    public static int sync_all_same_mode_message_keep = 2131887314;
    public static int download_cancel_sample = 2131886177;
    public static int download = 2131886247;
    public static int sync_all_mixed_mode_message = 2131887315;
    public static int download_keep_sample = 2131886178;
    public static int downloading_book = 2131886248;
    public static int sync_all_mixed_sync_label = 2131887316;
    public static int download_sample_question = 2131886179;
    public static int download_canceled = 2131886249;
    public static int sync_all_mixed_delete_label = 2131887317;
    public static int open_sample = 2131886180;
    public static int download_book_error = 2131886250;
    public static int per_book_menu_select = 2131887323;
    public static int request_permission_to_delete_local_book_files = 2131886181;
    public static int download_book_failed = 2131886251;
    public static int per_book_menu_unselect = 2131887324;
    public static int add_bookmark = 2131886182;
    public static int download_book_canceled = 2131886252;
    public static int per_book_menu_add_label = 2131887325;
    public static int book_title = 2131886184;
    /**
     * Positive-button text for the info, DRM and sync dialogs in BookContextMenu and
     * BookSyncActions.
     */
    public static int ok = 2131886255;
    public static int delete_book_files_per_book_menu = 2131887326;
    public static int sync_book_message = 2131886185;
    public static int cancel_download = 2131886256;
    public static int delete_book_files_per_book_menu_title = 2131887327;
    public static int sync_book_message_checkbox_delete = 2131886186;
    public static int sync_book_message_done = 2131886257;
    public static int sync_delete_book_files_on_device_label = 2131887328;
    public static int sync_book_message_checkbox_don_t_delete = 2131886187;
    public static int error_small = 2131886258;
    public static int sync_remove_book_from_cloud_label = 2131887330;
    public static int drawer = 2131886188;
    public static int sync_book_message_error_small = 2131886260;
    public static int settings_send_crash_reports_title = 2131887332;
    public static int error_dialog = 2131886189;
    public static int button_got_it = 2131886319;
    public static int settings_main_send_crash_reports_summary_off = 2131887334;
    public static int status_string = 2131886190;
    public static int per_book_menu_open = 2131886380;
    public static int per_book_menu_open_file = 2131887336;
    public static int authentication_message = 2131886191;
    public static int per_book_menu_drm_status = 2131886381;
    public static int per_book_menu_drm_status_title = 2131887337;
    public static int open_url = 2131886192;
    public static int per_book_menu_info = 2131886383;
    public static int per_book_menu_info_title = 2131887338;
    public static int label_title = 2131886196;
    public static int per_book_menu_add_to_favorites = 2131886384;
    public static int per_book_menu_remove_from_favorites_title = 2131887343;
    public static int book_id = 2131886197;
    public static int per_book_menu_remove_from_favorites = 2131886385;
    public static int favorites_remove = 2131887344;
    public static int recently_opened_book_item_text = 2131886198;
    public static int per_book_menu_add_to_favorites_title = 2131886386;
    public static int favorites_add = 2131887345;
    public static int shelf_read = 2131886199;
    public static int per_book_menu_remove = 2131886387;
    public static int remove_book = 2131887346;
    public static int book_format = 2131886200;
    public static int per_book_menu_delete = 2131886388;
    public static int delete_book = 2131887348;
    public static int menu_favorites = 2131886203;
    public static int reset_books = 2131886391;
    public static int per_book_menu_more = 2131887349;
    public static int all_library_items_menu_item = 2131886205;
    public static int reset_books_summary = 2131886392;
    public static int more = 2131887350;
    public static int settings = 2131886130;
    public static int catalog_menu_refresh = 2131886206;
    public static int base_path = 2131886393;
    public static int book_actions_title = 2131887351;
    public static int library_books = 2131886134;
    public static int catalog_offline_snackbar_only_cached_books = 2131886207;
    public static int only_show_local_files = 2131886394;
    public static int book_actions_message_purchase = 2131887352;
    public static int library_youtube = 2131886135;
    public static int catalog_files_snackbar_no_youtube_token_message = 2131886208;
    public static int online_youtube_summary_off = 2131886396;
    public static int no_cover = 2131887353;
    public static int library_catalogs = 2131886137;
    public static int catalog_files_snackbar_youtube_token_errors_and_no_books_message = 2131886209;
    /**
     * Message of the single-question sync dialog when only cloud removal applies.
     */
    public static int sync_remove_from_cloud_question = 2131886446;
    public static int book_actions_message_open_in_catalogue = 2131887354;
    public static int library_downloads = 2131886138;
    public static int catalog_no_catalogs_message = 2131886211;
    /**
     * Message of the single-question sync dialog when only local file deletion applies.
     */
    public static int sync_delete_book_files_question = 2131886447;
    public static int no_cover_text = 2131887355;
    public static int library_reading_now = 2131886139;
    public static int catalog_no_catalogs_refresh_message = 2131886215;
    /**
     * Second checklist entry; its index 1 maps to the cloud-removal flag.
     */
    public static int remove_from_cloud_option = 2131886448;
    public static int custom_cover_description = 2131887357;
    /**
     * Replaces the DRM status menu title for LCP books and for books with a DRM error.
     */
    public static int drm_status_label = 2131886141;
    public static int catalog_error_text = 2131886216;
    /**
     * First checklist entry; its index 0 maps to the local-deletion flag.
     */
    public static int delete_local_files_option = 2131886449;
    public static int no_cover_description = 2131887359;
    public static int library_unread = 2131886143;
    public static int catalog_error_bookshelf = 2131886217;
    /**
     * Format string that takes the book's title for the single-book sync dialog title.
     */
    public static int sync_book_dialog_title = 2131886450;
    public static int unknown_book_title = 2131887360;
    public static int append_mark_to_books = 2131886144;
    public static int catalog_login_in_progress = 2131886221;
    public static int how_to_catalog_library_view_book_instructions = 2131886653;
    public static int book_actions_message_open_in_other_app = 2131887361;
    public static int library_archived = 2131886146;
    public static int catalog_register_account = 2131886222;
    public static int cannot_load_native_library_message = 2131886654;
    public static int content_unavailable_message = 2131887362;
    public static int library_saved_catalogues = 2131886147;
    public static int catalog_item_not_found_text = 2131886223;
    public static int log_in_to_read_community_message = 2131886655;
    public static int customize_cloud_button_title = 2131887364;
    public static int last_downloaded_books_and_headers = 2131886148;
    public static int catalog_load_snackbar = 2131886224;
    public static int button_log_in_to_read_community = 2131886656;
    public static int downloadable_book = 2131887366;
    public static int library_export_import_and_sync = 2131886149;
    public static int catalog_load_files_snackbar = 2131886225;
    public static int lcp_showcase_menu_offline_hint = 2131886659;
    public static int purchasable_book = 2131887368;
    public static int library_sync_settings = 2131886150;
    public static int catalog_download_files_progress = 2131886226;
    public static int lcp_library_import_continue_importing = 2131886660;
    public static int unreadable_book = 2131887370;
    public static int settings_manual = 2131886151;
    public static int download_progress = 2131886227;
    public static int lcp_library_import_retry_operation = 2131886916;
    public static int wishlistable_book = 2131887371;
    public static int language = 2131886152;
    /**
     * Title of both bulk sync dialogs.
     */
    public static int dialog_title_confirm = 2131886228;
    public static int lcp_library_context_delete_and_refund = 2131887299;
    public static int default_cover_description = 2131887372;
    public static int delete_card = 2131886153;
    public static int loading = 2131886229;
    public static int lcp_library_context_renew_license = 2131887300;
    public static int book_actions_button_open_other_app = 2131887373;
    public static int open_action = 2131886154;
    public static int loading_failed = 2131886230;
    public static int lcp_library_context_order_card = 2131887301;
    public static int short_book_info = 2131887374;
    public static int menu_online_store = 2131886155;
    public static int lcp_failure_unexpected_title = 2131886233;
    public static int lcp_library_context_open_hint = 2131887302;
    public static int book_actions_button_unsupported_content = 2131887375;
    public static int downloaded_samples_and_open_books = 2131886156;
    public static int lcp_failure_client_title = 2131886234;
    public static int lcp_library_context_open_in_app = 2131887303;
    public static int book_more_button_more = 2131887376;
    public static int documentation = 2131886157;
    public static int lcp_failure_server_title = 2131886235;
    public static int drm_consuming_device_limit_reached_message = 2131887304;
    public static int book_actions_button_more_actions = 2131887378;
    public static int add_to_catalogues = 2131886159;
    public static int lcp_failure_expired_title = 2131886236;
    /**
     * Read with getString as the app's own URI scheme; CatalogueLink matches it case-insensitively
     * when parsing and writes it when building links.
     */
    public static int catalogue_scheme = 2131887306;
    public static int book_actions_menu_add_to_queue = 2131887379;
    public static int expired_authentication_message = 2131886160;
    public static int lcp_failure_expired_message = 2131886237;
    public static int drm_error_card_not_registered_title = 2131887307;
    public static int book_actions_menu_download_all = 2131887431;
    public static int book_authors = 2131886161;
    public static int lcp_failure_revoked_title = 2131886239;
    public static int drm_error_card_not_registered_message = 2131887308;
    public static int book_actions_menu_keep_local = 2131887432;
    public static int book_tags = 2131886162;
    public static int lcp_failure_revoked_message = 2131886240;
    public static int drm_menu_check = 2131887309;
    public static int unlabel_book = 2131886163;
    public static int lcp_failure_user_provided_no_passphrase = 2131886242;
    public static int drm_title_checking_licence_status = 2131887310;
    /**
     * Uses the fully qualified app.zalnemex.R, the same class imported above, so it resolves like
     * the other R.string fields.
     */
    public static int open_library = app.zalnemex.R.string.open_library;
    public static int bannerPrimaryDefault = R.string.banner_primary_default;
    public static int bookFoldersTitle = R.string.book_folders_title;
    public static int defaultShelfTitle = R.string.default_shelf_title;
    public static int downloadError = R.string.download_error;
    public static int drmDialogMessage = R.string.drm_dialog_message;
    public static int drmDialogConfirm = R.string.drm_dialog_confirm;
    public static int folderAlreadyInList = R.string.folder_already_in_list;
    public static int folderNotSet = R.string.folder_not_set;
    public static int folderNotWritable = R.string.folder_not_writable;
    public static int infoDialogMessage = R.string.info_dialog_message;
    public static int infoDialogTitle = R.string.info_dialog_title;
    public static int profileBooksCount = R.string.profile_books_count;
    public static int profileTitleDefault = R.string.profile_title_default;
    public static int readinoHome = R.string.readino_home;
    public static int readinoTitle = R.string.readino_title;
    public static int removeFolder = R.string.remove_folder;
    public static int removeFolderQuestion = R.string.remove_folder_question;
    public static int returnBookButton = R.string.return_book_button;
    public static int returnBookMessage = R.string.return_book_message;
    public static int returnBookTitle = R.string.return_book_title;
    public static int scanAlreadyRunning = R.string.scan_already_running;
    public static int scanDisabledSummary = R.string.scan_disabled_summary;
    public static int scanEnabledSummary = R.string.scan_enabled_summary;
    public static int searchHint = R.string.search_hint;
    public static int shelfAllAuthors = R.string.shelf_all_authors;
    public static int shelfAllSeries = R.string.shelf_all_series;
    public static int shelfAllTitles = R.string.shelf_all_titles;
    public static int shelfFailedUploads = R.string.shelf_failed_uploads;
    public static int shelfFavorites = R.string.shelf_favorites;
    public static int shelfImportFiles = R.string.shelf_import_files;
    public static int shelfRecentlyAdded = R.string.shelf_recently_added;
    public static int shelfRecentlyOpened = R.string.shelf_recently_opened;
    public static int signInRequired = R.string.sign_in_required;
    public static int syncPolicyTitle = R.string.sync_policy_title;
    public static int arrowTitle = R.string.bks_arrow_title;
	/**
	 * These res-prefixed fields map to the bulk_ string entries named on each line.
	 */
	public static int resK = R.string.bulk_share;
	public static int resLt2 = R.string.bulk_share_no_app;
	public static int resLi0 = R.string.bulk_result;
	public static int resLf = R.string.bulk_download;
	public static int resJ1 = R.string.bulk_save_for_later;
	public static int resI1 = R.string.bulk_remove_from_saved;
	public static int resLn0 = R.string.bulk_clear_selection;
    /**
     * The last two read entries whose names start with pref_fonts.
     */
    public static int addFolderTitle = R.string.pref_fonts_add_folder_title;
    public static int folderAlreadyAdded = R.string.pref_fonts_folder_already_added;
}
