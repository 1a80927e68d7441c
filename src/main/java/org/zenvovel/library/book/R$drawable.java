/*
 * Holds integer resource ids for four drawables used by the book info and editable list views.
 */
package org.zenvovel.library.book;

public final class R$drawable {
    public static int book_info_ic_close;

    public static int book_info_ic_edit;

    public static int book_info_ic_search;

    public static int editable_list_save_button_background;

    static {
    // The ids are assigned once in the static initializer when the class loads.
    book_info_ic_close = 2131230911;
    book_info_ic_edit = 2131230912;
    book_info_ic_search = 2131230913;
    editable_list_save_button_background = 2131230979;
    }
}
