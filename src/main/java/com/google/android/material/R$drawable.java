/*
 * Maps drawable resource names to the integer IDs that Android resource lookups accept, with one
 * public static int per resource and no methods. Callers read a field and pass its value to a
 * platform lookup; nothing here loads, checks or caches a resource. Every value shares the upper
 * bytes 0x7f08, so all of them fall in one resource type, and the values rise in the same order as
 * the field names sort alphabetically.
 */
package com.google.android.material;

/**
 * Holds only static state. The class is final, so it cannot be subclassed, and with no explicit
 * constructor Java supplies a default one, though an instance carries nothing of its own. Each
 * field is a single process-wide slot, so a write to any of them is seen by every later reader
 * loaded through the same class loader.
 */
public final class R$drawable {
  /**
   * Each value follows the Android resource ID layout: top byte 0x7f for the package, next byte
   * 0x08 for the type, low 16 bits for the entry. Here 0x7f080028 is decimal 2131230760 with entry
   * 0x0028 = 40. The top bit is clear, so every value is a positive int, and since the smallest is
   * this one, no field here equals 0, the value Android treats as no resource.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 0x7f080028;
  /**
   * The fields are not final, so javac does not treat them as compile-time constants. Code that
   * reads them loads the current value at run time instead of having the number inlined, and none
   * of them can be used as a case label in a switch.
   */
  public static int abc_action_bar_item_background_material = 0x7f080029;
  public static int abc_btn_borderless_material = 0x7f08002a;
  public static int abc_btn_check_material = 0x7f08002b;
  public static int abc_btn_check_material_anim = 0x7f08002c;
  /**
   * Numbered suffixes such as _000 and _015 are separate fields with separate IDs. Here 0x7f08002d
   * and 0x7f08002e differ by one, entries 45 and 46, but that adjacency holds only for this pair
   * and is not a rule.
   */
  public static int abc_btn_check_to_on_mtrl_000 = 0x7f08002d;
  public static int abc_btn_check_to_on_mtrl_015 = 0x7f08002e;
  public static int abc_btn_colored_material = 0x7f08002f;
  public static int abc_btn_default_mtrl_shape = 0x7f080030;
  public static int abc_btn_radio_material = 0x7f080031;
  public static int abc_btn_radio_material_anim = 0x7f080032;
  public static int abc_btn_radio_to_on_mtrl_000 = 0x7f080033;
  public static int abc_btn_radio_to_on_mtrl_015 = 0x7f080034;
  public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f080035;
  public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f080036;
  public static int abc_cab_background_internal_bg = 0x7f080037;
  public static int abc_cab_background_top_material = 0x7f080038;
  public static int abc_cab_background_top_mtrl_alpha = 0x7f080039;
  public static int abc_control_background_material = 0x7f08003a;
  public static int abc_dialog_material_background = 0x7f08003b;
  public static int abc_edit_text_material = 0x7f08003c;
  public static int abc_ic_ab_back_material = 0x7f08003d;
  public static int abc_ic_arrow_drop_right_black_24dp = 0x7f08003e;
  public static int abc_ic_clear_material = 0x7f08003f;
  public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f080040;
  public static int abc_ic_go_search_api_material = 0x7f080041;
  public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080042;
  public static int abc_ic_menu_cut_mtrl_alpha = 0x7f080043;
  public static int abc_ic_menu_overflow_material = 0x7f080044;
  public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080045;
  public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f080046;
  public static int abc_ic_menu_share_mtrl_alpha = 0x7f080047;
  public static int abc_ic_search_api_material = 0x7f080048;
  public static int abc_ic_voice_search_api_material = 0x7f080049;
  public static int abc_item_background_holo_dark = 0x7f08004a;
  public static int abc_item_background_holo_light = 0x7f08004b;
  public static int abc_list_divider_material = 0x7f08004c;
  public static int abc_list_divider_mtrl_alpha = 0x7f08004d;
  public static int abc_list_focused_holo = 0x7f08004e;
  public static int abc_list_longpressed_holo = 0x7f08004f;
  public static int abc_list_pressed_holo_dark = 0x7f080050;
  public static int abc_list_pressed_holo_light = 0x7f080051;
  public static int abc_list_selector_background_transition_holo_dark = 0x7f080052;
  public static int abc_list_selector_background_transition_holo_light = 0x7f080053;
  public static int abc_list_selector_disabled_holo_dark = 0x7f080054;
  public static int abc_list_selector_disabled_holo_light = 0x7f080055;
  public static int abc_list_selector_holo_dark = 0x7f080056;
  public static int abc_list_selector_holo_light = 0x7f080057;
  public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f080058;
  public static int abc_popup_background_mtrl_mult = 0x7f080059;
  public static int abc_ratingbar_indicator_material = 0x7f08005a;
  public static int abc_ratingbar_material = 0x7f08005b;
  public static int abc_ratingbar_small_material = 0x7f08005c;
  public static int abc_scrubber_control_off_mtrl_alpha = 0x7f08005d;
  public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08005e;
  public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08005f;
  public static int abc_scrubber_primary_mtrl_alpha = 0x7f080060;
  public static int abc_scrubber_track_mtrl_alpha = 0x7f080061;
  public static int abc_seekbar_thumb_material = 0x7f080062;
  public static int abc_seekbar_tick_mark_material = 0x7f080063;
  public static int abc_seekbar_track_material = 0x7f080064;
  public static int abc_spinner_mtrl_am_alpha = 0x7f080065;
  public static int abc_spinner_textfield_background_material = 0x7f080066;
  public static int abc_star_black_48dp = 0x7f080067;
  public static int abc_star_half_black_48dp = 0x7f080068;
  public static int abc_switch_thumb_material = 0x7f080069;
  public static int abc_switch_track_mtrl_alpha = 0x7f08006a;
  public static int abc_tab_indicator_material = 0x7f08006b;
  public static int abc_tab_indicator_mtrl_alpha = 0x7f08006c;
  public static int abc_text_cursor_material = 0x7f08006d;
  public static int abc_text_select_handle_left_mtrl = 0x7f08006e;
  public static int abc_text_select_handle_middle_mtrl = 0x7f08006f;
  public static int abc_text_select_handle_right_mtrl = 0x7f080070;
  public static int abc_textfield_activated_mtrl_alpha = 0x7f080071;
  public static int abc_textfield_default_mtrl_alpha = 0x7f080072;
  public static int abc_textfield_search_activated_mtrl_alpha = 0x7f080073;
  public static int abc_textfield_search_default_mtrl_alpha = 0x7f080074;
  public static int abc_textfield_search_material = 0x7f080075;
  public static int abc_vector_test = 0x7f080076;
  /**
   * The entry jumps from 0x76 (118) on abc_vector_test to 0x79 (121) here, so the IDs in this
   * class are not contiguous. Never derive one ID by adding an offset to another; always read the
   * named field.
   */
  public static int avd_hide_password = 0x7f080079;
  public static int avd_show_password = 0x7f08007a;
  /**
   * Entries 0xc2 through 0xc9, decimal 194 to 201, run without a gap across these eight fields,
   * yet their order follows the names, not any checked and unchecked pairing.
   */
  public static int btn_checkbox_checked_mtrl = 0x7f0800c2;
  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800c3;
  public static int btn_checkbox_unchecked_mtrl = 0x7f0800c4;
  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800c5;
  public static int btn_radio_off_mtrl = 0x7f0800c6;
  public static int btn_radio_off_to_on_mtrl_animation = 0x7f0800c7;
  public static int btn_radio_on_mtrl = 0x7f0800c8;
  public static int btn_radio_on_to_off_mtrl_animation = 0x7f0800c9;
  /**
   * These five run from 0xfb to 0xff, entries 251 to 255, and the next field is at 0x11d, entry
   * 285. Passing 0xff carries into the third hex digit of the 16-bit entry field, not into the
   * type byte, which stays 0x08.
   */
  public static int design_fab_background = 0x7f0800fb;
  public static int design_ic_visibility = 0x7f0800fc;
  public static int design_ic_visibility_off = 0x7f0800fd;
  public static int design_password_eye = 0x7f0800fe;
  public static int design_snackbar_background = 0x7f0800ff;
  public static int ic_arrow_back_black_24 = 0x7f08011d;
  public static int ic_call_answer = 0x7f080132;
  public static int ic_call_answer_low = 0x7f080133;
  public static int ic_call_answer_video = 0x7f080134;
  public static int ic_call_answer_video_low = 0x7f080135;
  public static int ic_call_decline = 0x7f080136;
  public static int ic_call_decline_low = 0x7f080137;
  public static int ic_clear_black_24 = 0x7f080138;
  public static int ic_clock_black_24dp = 0x7f080139;
  public static int ic_keyboard_black_24dp = 0x7f080145;
  /**
   * ic_m3_chip_check at 0x14b (331) and ic_mtrl_chip_checked_circle at 0x166 (358) are unrelated
   * numbers; similar names never imply related values.
   */
  public static int ic_m3_chip_check = 0x7f08014b;
  public static int ic_m3_chip_checked_circle = 0x7f08014c;
  public static int ic_m3_chip_close = 0x7f08014d;
  public static int ic_mtrl_checked_circle = 0x7f080164;
  public static int ic_mtrl_chip_checked_black = 0x7f080165;
  public static int ic_mtrl_chip_checked_circle = 0x7f080166;
  public static int ic_mtrl_chip_close_circle = 0x7f080167;
  public static int ic_search_black_24 = 0x7f08017d;
  public static int indeterminate_static = 0x7f080189;
  /**
   * m3_avd_hide_password at 0x19d (413) and avd_hide_password at 0x79 (121) are distinct IDs.
   * Passing one where the other is meant resolves to a different resource without any error from
   * this class.
   */
  public static int m3_avd_hide_password = 0x7f08019d;
  public static int m3_avd_show_password = 0x7f08019e;
  public static int m3_bottom_sheet_drag_handle = 0x7f08019f;
  public static int m3_password_eye = 0x7f0801a0;
  public static int m3_popupmenu_background_overlay = 0x7f0801a1;
  public static int m3_radiobutton_ripple = 0x7f0801a2;
  public static int m3_selection_control_ripple = 0x7f0801a3;
  public static int m3_tabs_background = 0x7f0801a4;
  public static int m3_tabs_line_indicator = 0x7f0801a5;
  public static int m3_tabs_rounded_line_indicator = 0x7f0801a6;
  public static int m3_tabs_transparent_background = 0x7f0801a7;
  public static int material_cursor_drawable = 0x7f0801a8;
  public static int material_ic_calendar_black_24dp = 0x7f0801a9;
  public static int material_ic_clear_black_24dp = 0x7f0801aa;
  public static int material_ic_edit_black_24dp = 0x7f0801ab;
  public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f0801ac;
  public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f0801ad;
  public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0801ae;
  public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f0801af;
  public static int material_ic_menu_arrow_down_black_24dp = 0x7f0801b0;
  public static int material_ic_menu_arrow_up_black_24dp = 0x7f0801b1;
  /**
   * mtrl_bottomsheet_drag_handle at 0x1ca (458) differs from m3_bottom_sheet_drag_handle at 0x19f
   * (415), so the two names cannot be swapped.
   */
  public static int mtrl_bottomsheet_drag_handle = 0x7f0801ca;
  public static int mtrl_checkbox_button = 0x7f0801cb;
  public static int mtrl_checkbox_button_checked_unchecked = 0x7f0801cc;
  public static int mtrl_checkbox_button_icon = 0x7f0801cd;
  public static int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0801ce;
  public static int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0801cf;
  public static int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0801d0;
  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0801d1;
  public static int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0801d2;
  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f0801d3;
  public static int mtrl_checkbox_button_unchecked_checked = 0x7f0801d4;
  public static int mtrl_dialog_background = 0x7f0801d5;
  public static int mtrl_dropdown_arrow = 0x7f0801d6;
  public static int mtrl_ic_arrow_drop_down = 0x7f0801d7;
  public static int mtrl_ic_arrow_drop_up = 0x7f0801d8;
  public static int mtrl_ic_cancel = 0x7f0801d9;
  public static int mtrl_ic_check_mark = 0x7f0801da;
  public static int mtrl_ic_checkbox_checked = 0x7f0801db;
  public static int mtrl_ic_checkbox_unchecked = 0x7f0801dc;
  public static int mtrl_ic_error = 0x7f0801dd;
  public static int mtrl_ic_indeterminate = 0x7f0801de;
  public static int mtrl_navigation_bar_item_background = 0x7f0801df;
  public static int mtrl_popupmenu_background = 0x7f0801e0;
  public static int mtrl_popupmenu_background_overlay = 0x7f0801e1;
  /**
   * Ten consecutive entries, 0x1e2 to 0x1eb or 482 to 491, give each state combination in these
   * names its own ID. A lookup with one of them returns only that single resource, not a group.
   */
  public static int mtrl_switch_thumb = 0x7f0801e2;
  public static int mtrl_switch_thumb_checked = 0x7f0801e3;
  public static int mtrl_switch_thumb_checked_pressed = 0x7f0801e4;
  public static int mtrl_switch_thumb_checked_unchecked = 0x7f0801e5;
  public static int mtrl_switch_thumb_pressed = 0x7f0801e6;
  public static int mtrl_switch_thumb_pressed_checked = 0x7f0801e7;
  public static int mtrl_switch_thumb_pressed_unchecked = 0x7f0801e8;
  public static int mtrl_switch_thumb_unchecked = 0x7f0801e9;
  public static int mtrl_switch_thumb_unchecked_checked = 0x7f0801ea;
  public static int mtrl_switch_thumb_unchecked_pressed = 0x7f0801eb;
  public static int mtrl_switch_track = 0x7f0801ec;
  public static int mtrl_switch_track_decoration = 0x7f0801ed;
  public static int mtrl_tabs_default_indicator = 0x7f0801ee;
  /**
   * From here to notify_panel_notification_icon_bg the entries run 0x1ef to 0x1fc, fourteen values
   * with no gap, 495 to 508.
   */
  public static int navigation_empty_icon = 0x7f0801ef;
  public static int notification_action_background = 0x7f0801f0;
  public static int notification_bg = 0x7f0801f1;
  public static int notification_bg_low = 0x7f0801f2;
  public static int notification_bg_low_normal = 0x7f0801f3;
  public static int notification_bg_low_pressed = 0x7f0801f4;
  public static int notification_bg_normal = 0x7f0801f5;
  public static int notification_bg_normal_pressed = 0x7f0801f6;
  public static int notification_icon_background = 0x7f0801f7;
  public static int notification_oversize_large_icon_bg = 0x7f0801f8;
  public static int notification_template_icon_bg = 0x7f0801f9;
  public static int notification_template_icon_low_bg = 0x7f0801fa;
  public static int notification_tile_bg = 0x7f0801fb;
  public static int notify_panel_notification_icon_bg = 0x7f0801fc;
  /**
   * 0x7f08020b is decimal 2131231243, entry 523. This is the first of the three highest values in
   * the class.
   */
  public static int test_level_drawable = 0x7f08020b;
  public static int tooltip_frame_dark = 0x7f08020c;
  /**
   * The last and highest value, entry 0x20d = 525, stays far below the 16-bit entry limit of
   * 0xffff, so every entry here fits without touching the type byte.
   */
  public static int tooltip_frame_light = 0x7f08020d;
}
