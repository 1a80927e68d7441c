/*
 * Forwards book openings and error messages to native code, but only while the stored consent
 * choice is allow; accept and reject go to native code with no such check. The constructor
 * initialises the native formats library before anything native is called.
 */
package org.zenvovel.statistics;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenvovel.book.Book;
import org.zenvovel.nativelib.NativeFormats;

import consent.ConsentManager;

public class Statistics {
    private final ConsentManager consent;

    public Statistics(Context context) {
        NativeFormats.initialize(context);
        consent = ConsentManager.getInstance(context);
    }

    public void recordBookOpen(Book book) {
        if (consent.settings.getEnum() != ConsentManager.Choice.allow) {
            return;
        }

        bookOpenNative(book);
    }

    public void reportError(String message) {
        if (consent.settings.getEnum() != ConsentManager.Choice.allow) {
            return;
        }

        try {
            // A message "boom" becomes, for example, "14:03:07.250 boom"; if formatting throws,
            // the message goes out without a prefix.
            final String prefix = new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date());
            message = prefix + message;
        } catch (Exception ignored) {}
        reportErrorNative(message);
    }

    public native void accept(String imprint);
    public native void reject(String imprint);
    public native void bookOpenNative(Book book);
    public native void reportErrorNative(String message);
}
