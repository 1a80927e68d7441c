/*
 * Holds string resource ids as static ints that are not final: first a block of fixed literal ids,
 * then ids from the generated R class. Several of the literal ids are used by the dialogs in this
 * package.
 */
package app.actions;

import app.zalnemex.R;

public abstract class StringRes {
    /**
     * Literal ids do not follow the generated resource table if it is rebuilt, unlike the R-backed
     * fields further down.
     */
    public static int stringResA = 2131886110;
    public static int stringResB = 2131886111;
    public static int stringResC = 2131886112;
    public static int stringResD = 2131886113;

    public static int stringResE = 2131886340;
    public static int stringResF = 2131886341;
    public static int stringResG = 2131886342;
    public static int stringResH = 2131886454;
    public static int stringResI = 2131886459;
    public static int stringResJ = 2131886541;
    public static int stringResK = 2131886621;
    public static int stringResL = 2131886680;
    public static int stringResM = 2131886683;
    public static int stringResN = 2131886699;

    public static int stringResO = 2131886914;
    /**
     * Message used when the wallpaper image has no usable short name.
     */
    public static int stringResP = 2131886937;
    /**
     * Read with the file's short name as a format argument, so the string needs a placeholder for
     * it.
     */
    public static int stringResQ = 2131886938;
    /**
     * Title of the dialog that asks for the wallpaper image again.
     */
    public static int stringResR = 2131886939;
    public static int stringResS = 2131886946;
    public static int stringResT = 2131887274;
    public static int stringResU = 2131887275;
    public static int stringResV = 2131887276;
    public static int stringResW = 2131887277;
    public static int stringResX = 2131887278;
    public static int stringResY = 2131887279;

    public static int stringResZ = 2131887283;

    public static int stringResUpperA = 2131887284;
    public static int stringResUpperB = 2131887286;
    public static int stringResUpperC = 2131887297;
    public static int stringResUpperD = 2131887298;
    public static int stringResUpperE = 2131887389;
    public static int stringResUpperF = 2131887396;
    public static int stringResUpperG = 2131887430;
    public static int stringResUpperH = 2131887437;
    public static int stringResUpperI = 2131887438;
    public static int stringResUpperJ = 2131887439;
    /**
     * Negative button of the DialogHelper dialog; choosing it stores FALSE.
     */
    public static int stringResUpperK = 2131887443;
    /**
     * Positive button of the DialogHelper dialog; choosing it stores TRUE.
     */
    public static int stringResUpperL = 2131887444;
    /**
     * Message of the DialogHelper dialog.
     */
    public static int stringResUpperM = 2131887445;
    /**
     * Title of the DialogHelper dialog.
     */
    public static int stringResUpperN = 2131887446;
    public static int addBookmark = R.string.add_bookmark;
    public static int back = R.string.back;
    public static int bookmarksActionDescription = R.string.bookmarks_action_description;
    public static int bookmarksTitle = R.string.bookmarks_title;
    public static int closeBookmarksDescription = R.string.close_bookmarks_description;
    public static int closeTocDescription = R.string.close_toc_description;
    public static int deleteBookmark = R.string.delete_bookmark;
    public static int deleteBookmarkConfirm = R.string.delete_bookmark_confirm;
    public static int editBookmark = R.string.edit_bookmark;
    public static int menu = R.string.menu;
    public static int numberPickerTitle = R.string.number_picker_title;
    public static int removeBookmark = R.string.remove_bookmark;
    public static int tocActionDescription = R.string.toc_action_description;
    public static int tocTitle = R.string.toc_title;
    public static int noNetworkConnection = R.string.no_network_connection;
    public static int selection_copied = R.string.selection_copied;
    public static int selection_share_subject = R.string.selection_share_subject;
}
