/*
 * Holds theme attribute ids to resolve against a Context's theme through MdThemeUtils.
 * enabledColor and themeAttrI give the enabled and disabled item colors in
 * MdLayoutUtils.applyEnabledTint.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdThemeAttrs {
    public static int themeAttrA = 2130968620;
    public static int themeAttrB = 2130968706;
    public static int themeAttrC = 2130968847;
    public static int themeAttrD = 2130968856;
    public static int themeAttrE = 2130968952;
    public static int themeAttrF = 2130969004;
    public static int themeAttrG = 2130969229;
    public static int themeAttrH = 2130969595;
    public static int themeAttrI = 2130969833;
    public static int themeAttrJ = 2130969858;
    public static int themeAttrK = 2130969897;
    public static int themeAttrL = 2130969938;
    /**
     * Fully qualified, though the imported R is the same class as app.zalnemex.R.
     */
    public static int dialogBackground = app.zalnemex.R.attr.dialogBackground;
    public static int darkTheme = R.attr.dark_theme;
    public static int hintTextColor = R.attr.hint_text_color;
    public static int toolbarOffset = R.attr.toolbar_offset;
    public static int enabledColor = R.attr.enabled_color;
    public static int progressColor = R.attr.progress_color;
}
