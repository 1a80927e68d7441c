package org.zenvovel.common;

/**
 * Drawable resource ids looked up by name. Changing a value points that name at a different
 * resource.
 */
public final class R$drawable {
    public static int ic_button_add = 2131231014;
    public static int ic_button_add_author = 2131231015;
    public static int ic_button_add_large = 2131231016;
    public static int ic_button_delete = 2131231018;
    public static int ic_button_drag_large = 2131231019;
    public static int ic_menu_back = 2131231055;
    public static int ic_menu_check = 2131231056;
    public static int ic_menu_help = 2131231062;
    public static int ic_menu_p2b = 2131231066;
    public static int ic_menu_search = 2131231069;
    public static int library = 2131231119;
}
