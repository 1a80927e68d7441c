/*
 * Holds dimension resource ids as static ints that are not final, so any code can reassign them:
 * first a block of fixed literal ids, then ids taken from the generated R class.
 */
package app.actions;

import app.zalnemex.R;

public abstract class DimenRes {
    /**
     * These literal ids are plain numbers, so they do not follow the generated resource table if
     * it is rebuilt with different ids, unlike the R-backed fields below.
     */
    public static int dimenA = 2131166065;
    public static int dimenB = 2131166066;
    public static int dimenC = 2131166067;
    public static int dimenD = 2131166068;
    public static int dimenE = 2131166069;
    public static int dimenF = 2131166070;
    public static int dimenG = 2131166071;
    public static int dimenH = 2131166072;
    public static int dimenI = 2131166073;
    public static int dimenJ = 2131166074;
    public static int dimenK = 2131166075;
    public static int dimenL = 2131166076;
    public static int fontPopupWidth = R.dimen.font_popup_width;
    public static int menuItemHeight = R.dimen.menu_item_height;
    public static int menuItemLabelHeight = R.dimen.menu_item_label_height;
    public static int menuItemMargin = R.dimen.menu_item_margin;
    public static int menuItemRadius = R.dimen.menu_item_radius;
    public static int menuItemTextSize = R.dimen.menu_item_text_size;
    public static int menuItemTopPadding = R.dimen.menu_item_top_padding;
    public static int menuSideMargin = R.dimen.menu_side_margin;
    public static int sectionPaddingHorizontal = R.dimen.section_padding_horizontal;
    public static int sectionPaddingTop = R.dimen.section_padding_top;
    public static int sectionTitleTextSize = R.dimen.section_title_text_size;
    public static int sidePanelWidth = R.dimen.side_panel_width;
}
