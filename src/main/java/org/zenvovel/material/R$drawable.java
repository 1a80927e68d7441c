/*
 * Holds int ids named after drawables, grouped by a theme prefix (blue, classic, dark_blue,
 * dark_eink, eink, light_blue, light, md) plus a few standalone names. Each field is declared
 * without a value and assigned in the static block, which runs once at class initialization,
 * before any read from another class. The fields are public and not final, so any code can
 * overwrite them.
 */
package org.zenvovel.material;

public final class R$drawable {
	/**
	 * The blue_theme group has only a dialog background and a vertical scrollbar.
	 */
	public static int blue_theme_dialog_background;
	public static int blue_theme_vertical_scrollbar;
	/**
	 * The classic_theme group has background_dark, dialog_background, horizontal_divider,
	 * selectable_bg, both shadows, text_divider and vertical_scrollbar.
	 */
	public static int classic_theme_background_dark;
	public static int classic_theme_dialog_background;
	public static int classic_theme_horizontal_divider;
	public static int classic_theme_selectable_bg;
	public static int classic_theme_shadow_down;
	public static int classic_theme_shadow_up;
	public static int classic_theme_text_divider;
	public static int classic_theme_vertical_scrollbar;
	/**
	 * Both dark_blue_theme and light_blue_theme have only a horizontal divider and a selectable
	 * background.
	 */
	public static int dark_blue_theme_horizontal_divider;
	public static int dark_blue_theme_selectable_bg;
	/**
	 * The dark_eink_theme group repeats all twelve eink_theme names and adds
	 * translucent_dialog_background and vertical_scrollbar.
	 */
	public static int dark_eink_theme_bg;
	public static int dark_eink_theme_button_background;
	public static int dark_eink_theme_dialog_background;
	public static int dark_eink_theme_drawer_background;
	public static int dark_eink_theme_horizontal_divider;
	public static int dark_eink_theme_interface_button_background;
	public static int dark_eink_theme_interface_text_button_background;
	public static int dark_eink_theme_menu_background;
	public static int dark_eink_theme_selectable_bg;
	public static int dark_eink_theme_shadow_down;
	public static int dark_eink_theme_shadow_up;
	public static int dark_eink_theme_text_divider;
	public static int dark_eink_theme_translucent_dialog_background;
	public static int dark_eink_theme_vertical_scrollbar;
	/**
	 * Declared and assigned between the dark_eink and eink groups, like the rest.
	 */
	public static int zalnemex_noti;
	/**
	 * The eink_theme group has twelve entries: bg, three backgrounds for buttons and interface
	 * buttons, dialog, drawer and menu backgrounds, both dividers, selectable_bg and both shadows.
	 */
	public static int eink_theme_bg;
	public static int eink_theme_button_background;
	public static int eink_theme_dialog_background;
	public static int eink_theme_drawer_background;
	public static int eink_theme_horizontal_divider;
	public static int eink_theme_interface_button_background;
	public static int eink_theme_interface_text_button_background;
	public static int eink_theme_menu_background;
	public static int eink_theme_selectable_bg;
	public static int eink_theme_shadow_down;
	public static int eink_theme_shadow_up;
	public static int eink_theme_text_divider;
	public static int light_blue_theme_horizontal_divider;
	public static int light_blue_theme_selectable_bg;
	/**
	 * The light_theme group has only the two shadows.
	 */
	public static int light_theme_shadow_down;
	public static int light_theme_shadow_up;
	public static int md_dialog_background_light;
	public static int md_horizontal_divider;
	/**
	 * Twelve md_ic_ entries, from md_ic_about_hat to md_ic_tune.
	 */
	public static int md_ic_about_hat;
	public static int md_ic_arrow_back;
	public static int md_ic_auto_awesome_motion;
	public static int md_ic_campaign;
	public static int md_ic_door_open;
	public static int md_ic_info;
	public static int md_ic_menu_overflow;
	public static int md_ic_settings;
	public static int md_ic_shield;
	public static int md_ic_sync;
	public static int md_ic_sync_problem;
	public static int md_ic_tune;
	public static int md_menu_panel_button_background;
	/**
	 * Five md_switch_ entries for the switch background, thumb, both toggle states and track.
	 */
	public static int md_switch_background;
	public static int md_switch_thumb;
	public static int md_switch_toggle_off;
	public static int md_switch_toggle_on;
	public static int md_switch_track;
	public static int translucent_dialog_background;
	public static int universal_primary_color;

	static {
		// Assignments follow the declaration order above. A field declared without a matching line
		// here stays 0, and adding a line without a field does not compile.
		R$drawable.blue_theme_dialog_background = 2131230909;
		R$drawable.blue_theme_vertical_scrollbar = 2131230910;
		R$drawable.classic_theme_background_dark = 2131230928;
		R$drawable.classic_theme_dialog_background = 2131230929;
		R$drawable.classic_theme_horizontal_divider = 2131230930;
		R$drawable.classic_theme_selectable_bg = 2131230931;
		R$drawable.classic_theme_shadow_down = 2131230932;
		R$drawable.classic_theme_shadow_up = 2131230933;
		R$drawable.classic_theme_text_divider = 2131230934;
		R$drawable.classic_theme_vertical_scrollbar = 2131230935;
		R$drawable.dark_blue_theme_horizontal_divider = 2131230955;
		R$drawable.dark_blue_theme_selectable_bg = 2131230956;
		R$drawable.dark_eink_theme_bg = 2131230957;
		R$drawable.dark_eink_theme_button_background = 2131230958;
		R$drawable.dark_eink_theme_dialog_background = 2131230959;
		R$drawable.dark_eink_theme_drawer_background = 2131230960;
		R$drawable.dark_eink_theme_horizontal_divider = 2131230961;
		R$drawable.dark_eink_theme_interface_button_background = 2131230962;
		R$drawable.dark_eink_theme_interface_text_button_background = 2131230963;
		R$drawable.dark_eink_theme_menu_background = 2131230964;
		R$drawable.dark_eink_theme_selectable_bg = 2131230965;
		R$drawable.dark_eink_theme_shadow_down = 2131230966;
		R$drawable.dark_eink_theme_shadow_up = 2131230967;
		R$drawable.dark_eink_theme_text_divider = 2131230968;
		R$drawable.dark_eink_theme_translucent_dialog_background = 2131230969;
		R$drawable.dark_eink_theme_vertical_scrollbar = 2131230970;
		R$drawable.zalnemex_noti = 2131230977;
		R$drawable.eink_theme_bg = 2131230980;
		R$drawable.eink_theme_button_background = 2131230981;
		R$drawable.eink_theme_dialog_background = 2131230982;
		R$drawable.eink_theme_drawer_background = 2131230983;
		R$drawable.eink_theme_horizontal_divider = 2131230984;
		R$drawable.eink_theme_interface_button_background = 2131230985;
		R$drawable.eink_theme_interface_text_button_background = 2131230986;
		R$drawable.eink_theme_menu_background = 2131230987;
		R$drawable.eink_theme_selectable_bg = 2131230988;
		R$drawable.eink_theme_shadow_down = 2131230989;
		R$drawable.eink_theme_shadow_up = 2131230990;
		R$drawable.eink_theme_text_divider = 2131230991;
		R$drawable.light_blue_theme_horizontal_divider = 2131231121;
		R$drawable.light_blue_theme_selectable_bg = 2131231122;
		R$drawable.light_theme_shadow_down = 2131231123;
		R$drawable.light_theme_shadow_up = 2131231124;
		R$drawable.md_dialog_background_light = 2131231154;
		R$drawable.md_horizontal_divider = 2131231157;
		R$drawable.md_ic_about_hat = 2131231158;
		R$drawable.md_ic_arrow_back = 2131231159;
		R$drawable.md_ic_auto_awesome_motion = 2131231160;
		R$drawable.md_ic_campaign = 2131231161;
		R$drawable.md_ic_door_open = 2131231164;
		R$drawable.md_ic_info = 2131231165;
		R$drawable.md_ic_menu_overflow = 2131231166;
		R$drawable.md_ic_settings = 2131231168;
		R$drawable.md_ic_shield = 2131231169;
		R$drawable.md_ic_sync = 2131231170;
		R$drawable.md_ic_sync_problem = 2131231171;
		R$drawable.md_ic_tune = 2131231172;
		R$drawable.md_menu_panel_button_background = 2131231173;
		R$drawable.md_switch_background = 2131231174;
		R$drawable.md_switch_thumb = 2131231175;
		R$drawable.md_switch_toggle_off = 2131231176;
		R$drawable.md_switch_toggle_on = 2131231177;
		R$drawable.md_switch_track = 2131231178;
		R$drawable.translucent_dialog_background = 2131231247;
		R$drawable.universal_primary_color = 2131231257;
	}
}
