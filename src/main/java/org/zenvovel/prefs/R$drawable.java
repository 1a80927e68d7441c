/*
 * Integer drawable resource ids for the preference screens, kept as mutable static fields that
 * code reads when it sets icons and buttons.
 */
package org.zenvovel.prefs;

public final class R$drawable {
    public static int ic_add_point = 2131231002;

    public static int ic_add_point_stop = 2131231003;

    public static int ic_grid = 2131231042;

    public static int ic_reset = 2131231100;

    public static int prefs_ic_delete = 2131231230;

    public static int prefs_ic_edit = 2131231231;

    public static int prefs_number_decrease = 2131231232;

    public static int prefs_number_increase = 2131231233;

}
