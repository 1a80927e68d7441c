/*
 * Holds the view ids of the footer bar and its panel, icon, text and menu as mutable static ints.
 */
package app.resids;

public abstract class ToolbarIds {
    public static int footerBarId = 2131296889;
    public static int footerPanelId = 2131296890;
    public static int footerIconId = 2131296891;
    public static int footerTextId = 2131296892;
    public static int footerMenuId = 2131296893;
}
