/*
 * Holds dimension resource ids in public static fields that are not final, so code can reassign
 * them at runtime.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdDimens {
    public static int dimenA = 2131165838;
    public static int listItemMinHeight = R.dimen.list_item_min_height;
    public static int menuSectionPadding = R.dimen.menu_section_padding;
    public static int chipPadding = R.dimen.md_chip_padding;
}
