/*
 * Copies the view ids of the library screen from the generated R.id class into public static
 * fields, so library code can name those views through one class. Each field starts out equal to
 * its resource id. The fields are not final, so any code can reassign one, and readers after that
 * see the new value. The class is abstract and declares nothing but these fields.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * View ids of the library screen (R.id).
 */
public abstract class BookshelfIds {
	/**
	 * The fields are kept in alphabetical order, and each one is the camel-case form of its
	 * resource name (app_name_text becomes appNameText), so new ids should follow the same
	 * pattern.
	 */
	public static int appNameText = R.id.app_name_text;
	/**
	 * Fields for related views share a prefix: everything beginning with banner points at ids
	 * beginning with banner_, so renaming a layout id means renaming each field in its group.
	 */
	public static int banner = R.id.banner;
	public static int bannerPrimaryButton = R.id.banner_primary_button;
	public static int bannerPrimaryLabel = R.id.banner_primary_label;
	public static int bannerSecondaryButton = R.id.banner_secondary_button;
	public static int bannerSecondaryLabel = R.id.banner_secondary_label;
	public static int bannerTertiaryButton = R.id.banner_tertiary_button;
	public static int bannerText = R.id.banner_text;
	/**
	 * The catalog ids keep the same prefix rule, and the singular catalog and plural catalogues
	 * spellings follow the resource names exactly.
	 */
	public static int catalogGrid = R.id.catalog_grid;
	public static int catalogResetButton = R.id.catalog_reset_button;
	public static int catalogSection = R.id.catalog_section;
	public static int cataloguesPrefsButton = R.id.catalogues_prefs_button;
	public static int closeMenuButton = R.id.close_menu_button;
	public static int contentRoot = R.id.content_root;
	public static int continueReadingButton = R.id.continue_reading_button;
	public static int exitButton = R.id.exit_button;
	public static int homeButton = R.id.home_button;
	public static int homeButtonLabel = R.id.home_button_label;
	public static int homeCard = R.id.home_card;
	public static int homeCardLabel = R.id.home_card_label;
	public static int libraryButton = R.id.library_button;
	public static int libraryGrid = R.id.library_grid;
	public static int mainGrid = R.id.main_grid;
	public static int menuButton = R.id.menu_button;
	public static int menuPanel = R.id.menu_panel;
	public static int menuScroll = R.id.menu_scroll;
	public static int navigationButton = R.id.navigation_button;
	public static int pickFileButton = R.id.pick_file_button;
	public static int profileTitle = R.id.profile_title;
	public static int readinoTitle = R.id.readino_title;
	/**
	 * Each badge has its own field and its own resource id, so the two badge views are looked up
	 * separately.
	 */
	public static int savedBooksBadge = R.id.saved_books_badge;
	public static int savedBooksButton = R.id.saved_books_button;
	public static int savedBooksFooter = R.id.saved_books_footer;
	public static int savedBooksFooterBadge = R.id.saved_books_footer_badge;
	public static int scanButton = R.id.scan_button;
	public static int scrim = R.id.scrim;
	public static int searchButton = R.id.search_button;
	public static int searchView = R.id.search_view;
	public static int settingsGrid = R.id.settings_grid;
	public static int shelfButton = R.id.shelf_button;
	public static int shelfEditorButton = R.id.shelf_editor_button;
	public static int shelfListButton = R.id.shelf_list_button;
	public static int shelfPanelBackButton = R.id.shelf_panel_back_button;
	public static int shelfPanelContainer = R.id.shelf_panel_container;
	/**
	 * The stub id and the container id are distinct resources, so code that inflates the stub and
	 * then looks up the container uses two different ids.
	 */
	public static int shelfPanelStub = R.id.shelf_panel_stub;
	public static int shelvesButton = R.id.shelves_button;
	public static int shelvesPrefsButton = R.id.shelves_prefs_button;
	public static int signInButton = R.id.sign_in_button;
	public static int signedInGrid = R.id.signed_in_grid;
	public static int signedOutGrid = R.id.signed_out_grid;
	public static int syncButton = R.id.sync_button;
	public static int syncIcon = R.id.sync_icon;
	public static int titleText = R.id.title_text;
	/**
	 * The toolbar buttons use the same primary, secondary and tertiary naming as the banner
	 * buttons, plus one trailing button.
	 */
	public static int toolbarActions = R.id.toolbar_actions;
	public static int toolbarPrimaryButton = R.id.toolbar_primary_button;
	public static int toolbarSecondaryButton = R.id.toolbar_secondary_button;
	public static int toolbarTertiaryButton = R.id.toolbar_tertiary_button;
	public static int toolbarTrailingButton = R.id.toolbar_trailing_button;
}
