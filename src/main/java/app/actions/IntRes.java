/*
 * Holds integer resource ids: one fixed literal id and one from the generated R class.
 */
package app.actions;

import app.zalnemex.R;

public abstract class IntRes {
    public static int resourceId = 2131361865;
    public static int actionMenuColumns = R.integer.action_menu_columns;
}
