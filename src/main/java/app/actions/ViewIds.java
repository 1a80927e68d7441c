/*
 * Holds view ids as static ints that are not final: first a block of fixed literal ids, then ids
 * from the generated R class. A few of the literal ids are looked up elsewhere in this package.
 */
package app.actions;

import app.zalnemex.R;

public abstract class ViewIds {
    /**
     * Literal ids stay fixed numbers and do not follow the generated table if it is rebuilt with
     * different ids.
     */
    public static int viewIdA = 2131296817;
    public static int viewIdUpperA = 2131297169;
    public static int viewIdA0 = 2131297198;
    public static int viewIdB = 2131296897;
    public static int viewIdUpperB = 2131297170;
    public static int viewIdB0 = 2131297204;
    /**
     * ProgressBarTinter looks this id up from the root view and casts the result to ProgressBar,
     * so the view it names must be a ProgressBar or absent.
     */
    public static int viewIdC = 2131296898;
    public static int viewIdUpperC = 2131297171;
    public static int viewIdC0 = 2131297205;
    public static int viewIdD = 2131296899;
    public static int viewIdUpperD = 2131297172;
    public static int viewIdD0 = 2131297206;
    /**
     * SnackbarHelper hosts message bars in the view with this id, casting it to ViewGroup, and
     * falls back to the activity content view when none is found.
     */
    public static int viewIdE = 2131296901;
    public static int viewIdUpperE = 2131297173;
    public static int viewIdE0 = 2131297207;
    public static int viewIdF = 2131296991;
    public static int viewIdUpperF = 2131297174;
    public static int viewIdG = 2131297062;
    public static int viewIdUpperG = 2131297175;
    public static int viewIdH = 2131297150;
    public static int viewIdUpperH = 2131297176;
    public static int viewIdI = 2131297151;
    public static int viewIdUpperI = 2131297177;
    public static int viewIdJ = 2131297152;
    public static int viewIdUpperJ = 2131297178;
    public static int viewIdK = 2131297153;
    public static int viewIdUpperK = 2131297179;
    public static int viewIdL = 2131297154;
    public static int viewIdUpperL = 2131297180;
    public static int viewIdM = 2131297155;
    public static int viewIdUpperM = 2131297181;
    public static int viewIdN = 2131297156;
    public static int viewIdUpperN = 2131297182;
    public static int viewIdO = 2131297157;
    public static int viewIdUpperO = 2131297183;
    public static int viewIdP = 2131297158;
    public static int viewIdUpperP = 2131297184;
    public static int viewIdQ = 2131297159;
    public static int viewIdUpperQ = 2131297185;
    public static int viewIdR = 2131297160;
    public static int viewIdUpperR = 2131297186;
    public static int viewIdS = 2131297161;
    public static int viewIdUpperS = 2131297187;
    public static int viewIdT = 2131297162;
    public static int viewIdUpperT = 2131297190;
    public static int viewIdU = 2131297163;
    public static int viewIdUpperU = 2131297191;
    public static int viewIdV = 2131297164;
    public static int viewIdUpperV = 2131297192;
    public static int viewIdW = 2131297165;
    public static int viewIdUpperW = 2131297193;
    public static int viewIdX = 2131297166;
    public static int viewIdUpperX = 2131297194;
    public static int viewIdY = 2131297167;
    public static int viewIdUpperY = 2131297195;
    public static int viewIdZ = 2131297168;
    public static int viewIdUpperZ = 2131297197;
    /**
     * R-backed ids resolve to whatever the build assigns to these names.
     */
    public static int actionMenuContent = R.id.action_menu_content;
    public static int actionMenuScroll = R.id.action_menu_scroll;
    public static int authorsText = R.id.authors_text;
    public static int bookInfoButton = R.id.book_info_button;
    public static int bookmarkButton = R.id.bookmark_button;
    public static int bookmarkColor = R.id.bookmark_color;
    public static int bookmarkIndex = R.id.bookmark_index;
    public static int bookmarkText = R.id.bookmark_text;
    public static int bookmarksButton = R.id.bookmarks_button;
    public static int bottomArea = R.id.bottom_area;
    public static int decreaseFontButton = R.id.decrease_font_button;
    public static int einkRefreshButton = R.id.eink_refresh_button;
    public static int exitButton = R.id.exit_button;
    public static int firstSection = R.id.first_section;
    public static int firstSectionGrid = R.id.first_section_grid;
    public static int firstSectionTitle = R.id.first_section_title;
    public static int fontSizeButton = R.id.font_size_button;
    public static int increaseFontButton = R.id.increase_font_button;
    public static int libraryButton = R.id.library_button;
    public static int mainContent = R.id.main_content;
    public static int navigationBarBackground = R.id.navigation_bar_background;
    public static int navigationButton = R.id.navigation_button;
    public static int numberPicker = R.id.number_picker;
    public static int preferencesButton = R.id.preferences_button;
    public static int readAloudButton = R.id.read_aloud_button;
    public static int readerContainer = R.id.reader_container;
    public static int searchButton = R.id.search_button;
    public static int searchView = R.id.search_view;
    public static int secondSection = R.id.second_section;
    public static int secondSectionGrid = R.id.second_section_grid;
    public static int secondSectionTitle = R.id.second_section_title;
    public static int sideBar = R.id.side_bar;
    public static int sidePanel = R.id.side_panel;
    public static int sidePanelAction = R.id.side_panel_action;
    public static int sidePanelClose = R.id.side_panel_close;
    public static int sidePanelList = R.id.side_panel_list;
    public static int sidePanelTitle = R.id.side_panel_title;
    public static int statusBarBackground = R.id.status_bar_background;
    public static int syncButton = R.id.sync_button;
    public static int syncIcon = R.id.sync_icon;
    public static int textPreferencesButton = R.id.text_preferences_button;
    public static int thirdSection = R.id.third_section;
    public static int thirdSectionGrid = R.id.third_section_grid;
    public static int thirdSectionTitle = R.id.third_section_title;
    public static int titleText = R.id.reader_title_text;
    public static int tocButton = R.id.toc_button;
    public static int toolbar = R.id.toolbar;
    public static int toolbarActions = R.id.toolbar_actions;
    public static int toolbarHeader = R.id.toolbar_header;
    public static int touchForwardOverlay = R.id.touch_forward_overlay;
    public static int footerRoot = R.id.footer_root;
}
