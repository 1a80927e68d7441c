/*
 * Holds style resource ids: light and dark e-ink popup menu styles, a dialog theme, and a theme
 * and overlays for a settings panel, side panel and large screens. The fields are public static
 * and not final, so code can swap a style at runtime. The lettered fields hold literal id values
 * rather than references to R.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdStyleIds {
    public static int styleIdA = 2131951951;
    public static int styleIdB = 2131951953;
    public static int styleIdC = 2131951954;
    public static int styleIdD = 2131951973;
    public static int styleIdE = 2131951975;
    public static int styleIdF = 2131951976;
    public static int styleIdG = 2131951977;
    public static int styleIdH = 2131951979;
    public static int styleIdI = 2131951957;
    public static int styleIdJ = 2131951959;
    public static int styleIdK = 2131951960;
    public static int styleIdL = 2131951961;
    public static int styleIdM = 2131951963;
    public static int styleIdN = 2131951964;
    public static int styleIdO = 2131951965;
    public static int styleIdP = 2131951980;
    public static int styleIdQ = 2131951985;
    public static int styleIdR = 2131951991;
    public static int styleIdS = 2131952012;
    public static int styleIdT = 2131952013;
    public static int darkEinkPopupMenu = R.style.dark_eink_popup_menu;
    public static int einkPopupMenu = R.style.eink_popup_menu;
    public static int dialogTheme = R.style.md_dialog_theme;
    public static int panelTheme = R.style.pref_panel_theme;
    public static int sidePanelOverlay = R.style.pref_side_panel_overlay;
    public static int largeScreenOverlay = R.style.pref_large_screen_overlay;
}
