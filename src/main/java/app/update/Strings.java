/*
 * Holds the R.string ids as plain static fields, so update code can keep an id and fetch its text
 * only when a screen is drawn.
 */
package app.update;

import app.zalnemex.R;

/**
 * String resource ids of the about and update screens.
 */
public abstract class Strings {
    public static int aboutTitle = R.string.about_title;
    public static int contactLink = R.string.contact_link;
    /**
     * UpdateChecker stores this id as the result of a download that throws, and the header then
     * shows its text instead of the release notes.
     */
    public static int downloadFailed = R.string.download_failed;
    public static int feedbackLink = R.string.feedback_link;
    public static int licencesTitle = R.string.licences_title;
    public static int moreInfoTitle = R.string.more_info_title;
    public static int privacyTitle = R.string.privacy_title;
    public static int storagePreparationFailed = R.string.storage_preparation_failed;
    public static int storageWriteFailed = R.string.storage_write_failed;
    public static int verificationFailed = R.string.verification_failed;
    public static int whatsNewOpenTitle = R.string.whats_new_open_title;
    public static int whatsNewTitle = R.string.whats_new_title;
}
