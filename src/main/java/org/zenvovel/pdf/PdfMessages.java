/*
 * Holds the string resource ids shown when a PDF needs a password or the given password is wrong.
 */
package org.zenvovel.pdf;

public abstract class PdfMessages {
    public static int wrongPasswordMessage = R.string.pdf_wrong_password;
    public static int passwordRequiredMessage = R.string.pdf_password_required;
}
