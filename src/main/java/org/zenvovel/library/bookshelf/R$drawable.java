/*
 * Holds a set of named int constants, one public static field per name, all gathered in a single
 * final class.
 */
package org.zenvovel.library.bookshelf;

/**
 * The class is final, so it cannot be subclassed.
 */
public final class R$drawable {
   /**
    * None of the fields is final, so each can be reassigned at runtime and none is a compile-time
    * constant. Code that reads them therefore sees the current value, and switch case labels
    * cannot use them.
    */
   public static int bks_authentication_choice_background = 2131230847;
   public static int bks_authentication_field_background = 2131230848;
   public static int bks_book_info_divider = 2131230849;
   public static int bks_book_info_ic_assignment_return = 2131230850;
   public static int bks_book_info_ic_event_upcoming = 2131230851;
   public static int bks_book_info_ic_refresh = 2131230852;
   public static int bks_catalogue_load_more_background = 2131230853;
   public static int bks_chevron_right = 2131230854;
   public static int bks_chevron_right_thin = 2131230855;
   public static int bks_horizontal_divider = 2131230856;
   public static int bks_ic_arrow_back = 2131230857;
   public static int bks_ic_arrow_forward = 2131230858;
   /**
    * Values rise by one from field to field in declaration order within this first run of names.
    */
   public static int bks_ic_book_5 = 2131230859;
   public static int bks_ic_bookmark = 2131230860;
   public static int bks_ic_bookmark_outline = 2131230861;
   public static int bks_ic_bookmark_star = 2131230862;
   public static int bks_ic_borrow = 2131230863;
   public static int bks_ic_catalogues = 2131230864;
   public static int bks_ic_folder_match = 2131230865;
   public static int bks_ic_folder_open = 2131230866;
   public static int bks_ic_hamburger = 2131230867;
   public static int bks_ic_history_back = 2131230868;
   public static int bks_ic_history_forward = 2131230869;
   public static int bks_ic_history_home = 2131230870;
   public static int bks_ic_history_shelves = 2131230871;
   public static int bks_ic_info = 2131230872;
   public static int bks_ic_language = 2131230873;
   public static int bks_ic_load_more = 2131230874;
   public static int bks_ic_local_library = 2131230875;
   public static int bks_ic_lock_outline = 2131230876;
   public static int bks_ic_login = 2131230877;
   public static int bks_ic_logout = 2131230878;
   public static int bks_ic_newsstand = 2131230879;
   public static int bks_ic_person_outline = 2131230880;
   public static int bks_ic_qr_code = 2131230881;
   public static int bks_ic_readino_logo = 2131230882;
   public static int bks_ic_retry = 2131230883;
   public static int bks_ic_saved_books = 2131230884;
   public static int bks_ic_schedule = 2131230885;
   public static int bks_ic_settings = 2131230886;
   public static int bks_ic_shelf_authors = 2131230887;
   public static int bks_ic_shelf_custom = 2131230888;
   public static int bks_ic_shelf_favorite = 2131230889;
   public static int bks_ic_shelf_recent = 2131230890;
   public static int bks_ic_shelf_recently_added = 2131230891;
   public static int bks_ic_shelf_series = 2131230892;
   public static int bks_ic_shelf_titles = 2131230893;
   public static int bks_ic_shelves = 2131230894;
   public static int bks_ic_store_account = 2131230895;
   public static int bks_ic_store_books = 2131230896;
   public static int bks_ic_store_home = 2131230897;
   public static int bks_ic_storefront = 2131230898;
   public static int bks_ic_sync = 2131230899;
   public static int bks_library_readino_badge_background = 2131230900;
   public static int bks_library_shelves_button_background = 2131230901;
   public static int bks_readino_authentication_button_background = 2131230902;
   public static int bks_readino_authentication_logo = 2131230903;
   public static int bks_readino_cover_placeholder = 2131230904;
   public static int bks_readino_price_badge = 2131230905;
   public static int bks_search_catalogue = 2131230906;
   public static int bks_search_website = 2131230907;
   /**
    * This is the last field of the first run of consecutive values.
    */
   public static int bks_selected_badge_background = 2131230908;
   /**
    * The next value is not one more than the one before, so the values have a gap here.
    */
   public static int file = 2131230993;
   public static int folder = 2131230994;
   public static int folder_archive = 2131230995;
   public static int folder_denied = 2131230996;
   public static int folder_up = 2131230997;
   /**
    * Another gap in the values comes before this field.
    */
   public static int ic_download = 2131231037;
   /**
    * A larger gap comes before this field and the one after it, which holds the next value.
    */
   public static int ic_star_off = 2131231103;
   public static int ic_star_on = 2131231104;
   /**
    * The values of these fields differ, so no two names share one value.
    */
   public static int ic_warning = 2131231111;
}
