/*
 * Holds layout resource ids, first fixed literal ids and then ids from the generated R class.
 */
package app.actions;

import app.zalnemex.R;

public abstract class LayoutRes {
    public static int layoutResA = 2131492973;
    public static int layoutResB = 2131493108;
    public static int layoutResC = 2131493109;
    public static int layoutResD = 2131493110;
    public static int layoutResE = 2131493112;
    public static int numberPickerDialog = R.layout.number_picker_dialog;
    public static int fontSizePopup = R.layout.font_size_popup;
    public static int bookmarkItem = R.layout.bookmark_item;
}
