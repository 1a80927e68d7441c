/*
 * Holds layout resource ids as public static ints that are not final, so code elsewhere can swap a
 * layout at runtime, for example the settings activity or the color dialog layout.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdLayoutIds {
    public static int layoutIdA = 2131492931;
    public static int layoutIdB = 2131493022;
    /** Activity layout holding one fragment container (MdViewIds.fragmentContainer). */
    public static int fragmentActivity = R.layout.md_fragment_activity;
    public static int settingsActivity = R.layout.settings_activity;
    public static int colorLayout = R.layout.pref_color_dialog;
}
