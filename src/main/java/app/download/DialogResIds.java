/*
 * Resource ids for the file-chooser prompt's title, message texts and positive button, read by
 * IntentBooks.
 */
package app.download;

public abstract class DialogResIds {
    public static int positiveButton = 2131886367;
    public static int fileNameText = 2131887381;
    public static int noFileText = 2131887380;
    public static int dialogTitle = 2131887382;
}
