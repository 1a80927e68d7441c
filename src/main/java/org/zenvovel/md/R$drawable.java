/*
 * Holds named int values for drawables: per-theme backgrounds, dividers, shadows, scrollbars and
 * selectable backgrounds under the blue, classic, dark_blue, dark_eink, eink and light_blue
 * prefixes, plus md_ icons, switch parts and shared backgrounds. Callers read a value by field
 * name; nothing here computes or checks the values.
 */
package org.zenvovel.md;

/**
 * The fields are public static but not final, so they are not compile-time constants: their values
 * are not inlined into callers, any code can reassign a field and every later reader sees the new
 * value, and they cannot serve as switch case labels.
 */
public final class R$drawable {

    /**
     * Values rise strictly in declaration order but with gaps, for example 909 and 910 followed by
     * 928, so no id can be worked out from a neighbour by adding an offset.
     */
    public static int blue_theme_dialog_background = 2131230909;
    public static int blue_theme_vertical_scrollbar = 2131230910;
    public static int classic_theme_background_dark = 2131230928;
    public static int classic_theme_dialog_background = 2131230929;
    public static int classic_theme_horizontal_divider = 2131230930;
    public static int classic_theme_selectable_bg = 2131230931;
    public static int classic_theme_shadow_down = 2131230932;
    public static int classic_theme_shadow_up = 2131230933;
    public static int classic_theme_text_divider = 2131230934;
    public static int classic_theme_vertical_scrollbar = 2131230935;
    public static int dark_blue_theme_horizontal_divider = 2131230955;
    public static int dark_blue_theme_selectable_bg = 2131230956;
    /**
     * dark_eink has fourteen entries. The eink group repeats twelve of them but has no
     * translucent_dialog_background or vertical_scrollbar, so those two have no eink_ counterpart.
     */
    public static int dark_eink_theme_bg = 2131230957;
    public static int dark_eink_theme_button_background = 2131230958;
    public static int dark_eink_theme_dialog_background = 2131230959;
    public static int dark_eink_theme_drawer_background = 2131230960;
    public static int dark_eink_theme_horizontal_divider = 2131230961;
    public static int dark_eink_theme_interface_button_background = 2131230962;
    public static int dark_eink_theme_interface_text_button_background = 2131230963;
    public static int dark_eink_theme_menu_background = 2131230964;
    public static int dark_eink_theme_selectable_bg = 2131230965;
    public static int dark_eink_theme_shadow_down = 2131230966;
    public static int dark_eink_theme_shadow_up = 2131230967;
    public static int dark_eink_theme_text_divider = 2131230968;
    public static int dark_eink_theme_translucent_dialog_background = 2131230969;
    public static int dark_eink_theme_vertical_scrollbar = 2131230970;
    /**
     * zalnemex_noti sits between the dark_eink and eink groups, and its value also falls between
     * theirs.
     */
    public static int zalnemex_noti = 2131230977;
    public static int eink_theme_bg = 2131230980;
    public static int eink_theme_button_background = 2131230981;
    public static int eink_theme_dialog_background = 2131230982;
    public static int eink_theme_drawer_background = 2131230983;
    public static int eink_theme_horizontal_divider = 2131230984;
    public static int eink_theme_interface_button_background = 2131230985;
    public static int eink_theme_interface_text_button_background = 2131230986;
    public static int eink_theme_menu_background = 2131230987;
    public static int eink_theme_selectable_bg = 2131230988;
    public static int eink_theme_shadow_down = 2131230989;
    public static int eink_theme_shadow_up = 2131230990;
    public static int eink_theme_text_divider = 2131230991;
    public static int light_blue_theme_horizontal_divider = 2131231121;
    public static int light_blue_theme_selectable_bg = 2131231122;
    public static int light_theme_shadow_down = 2131231123;
    public static int light_theme_shadow_up = 2131231124;
    /**
     * The md_ entries carry no theme prefix; only this dialog background has a _light suffix.
     */
    public static int md_dialog_background_light = 2131231154;
    public static int md_horizontal_divider = 2131231157;
    public static int md_ic_about_hat = 2131231158;
    public static int md_ic_arrow_back = 2131231159;
    public static int md_ic_auto_awesome_motion = 2131231160;
    public static int md_ic_campaign = 2131231161;
    public static int md_ic_door_open = 2131231164;
    public static int md_ic_info = 2131231165;
    public static int md_ic_menu_overflow = 2131231166;
    public static int md_ic_settings = 2131231168;
    public static int md_ic_shield = 2131231169;
    public static int md_ic_sync = 2131231170;
    public static int md_ic_sync_problem = 2131231171;
    public static int md_ic_tune = 2131231172;
    public static int md_menu_panel_button_background = 2131231173;
    /**
     * The switch has separate ids for the thumb and the track, and for the on and off toggle
     * states.
     */
    public static int md_switch_thumb = 2131231174;
    public static int md_switch_toggle_off = 2131231175;
    public static int md_switch_toggle_on = 2131231176;
    public static int md_switch_track = 2131231177;
    public static int translucent_dialog_background = 2131231246;
    public static int universal_primary_color = 2131231256;
}
