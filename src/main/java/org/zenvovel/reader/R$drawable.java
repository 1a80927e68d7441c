/*
 * Holds the integer identifiers of drawable resources, one public static field per drawable name,
 * for code that looks a drawable up by id.
 */
package org.zenvovel.reader;

/**
 * The fields are not final, so they are not compile-time constants: they cannot serve as switch
 * case labels, and each use reads the field's current value.
 */
public final class R$drawable {
    /**
     * Values rise with the alphabetical order of the names but skip numbers, for example between
     * ic_menu_add and ic_menu_day. Code must use the field and never compute one id from another.
     */
    public static int fbreader_progress = 2131230992;
    public static int ic_menu_add = 2131231054;
    public static int ic_menu_day = 2131231057;
    public static int ic_menu_deblur = 2131231058;
    public static int ic_menu_external_link = 2131231059;
    public static int ic_menu_file_picker = 2131231060;
    public static int ic_menu_goto = 2131231061;
    public static int ic_menu_match_case = 2131231063;
    public static int ic_menu_night = 2131231064;
    public static int ic_menu_orientation = 2131231065;
    public static int ic_menu_read_aloud = 2131231067;
    public static int ic_menu_remove = 2131231068;
    public static int ic_menu_settings = 2131231070;
    public static int ic_menu_share = 2131231071;
    public static int ic_menu_sort = 2131231072;
    public static int ic_menu_whatsnew = 2131231073;
    public static int ic_menu_zoom_in = 2131231074;
    public static int ic_menu_zoom_out = 2131231075;
    /**
     * The ic_reader_ values happen to be consecutive, each one more than the last, but only the
     * field names identify the drawables.
     */
    public static int ic_reader_arrow_back = 2131231082;
    public static int ic_reader_bookmark = 2131231083;
    public static int ic_reader_bookmark_outline = 2131231084;
    public static int ic_reader_bookmarks = 2131231085;
    public static int ic_reader_goto_page = 2131231086;
    public static int ic_reader_hamburger = 2131231087;
    public static int ic_reader_info = 2131231088;
    public static int ic_reader_library = 2131231089;
    public static int ic_reader_text_settings = 2131231090;
    public static int ic_reader_toc = 2131231091;
    public static int ic_reader_toc_close = 2131231092;
    public static int ic_reader_toc_minus = 2131231093;
    public static int ic_reader_toc_navigate = 2131231094;
    public static int ic_reader_toc_plus = 2131231095;
    public static int ic_reader_toc_undo = 2131231096;
    public static int ic_reader_volume_up = 2131231097;
    public static int ic_reader_zoom_in = 2131231098;
    public static int ic_reader_zoom_out = 2131231099;
    public static int reader_text_size_popup_background = 2131231235;
    public static int reader_text_size_popup_button_background = 2131231236;
}
