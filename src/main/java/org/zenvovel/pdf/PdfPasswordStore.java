/*
 * Caches PDF passwords in memory for the whole process and persists them encrypted in the
 * "PDFPassword" group of ContentConfigStore. savePassword always stores under a key built from the
 * book id. findPassword tries that key first, then the path of each file URI of the book. For each
 * key it checks memory before decrypting the stored value.
 */
package org.zenvovel.pdf;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import settings.ContentConfigStore;

public class PdfPasswordStore {
    /**
     * Volatile, and written only inside the synchronized getInstance, so every caller shares one
     * store.
     */
    private static volatile PdfPasswordStore ourInstance;

    private final Context appContext;
    /**
     * Maps a lookup key to a plain password; it is wrapped so that concurrent get and put calls
     * are serialized.
     */
    private final Map passwords =
            Collections.synchronizedMap(new HashMap());

    private PdfPasswordStore(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized PdfPasswordStore getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new PdfPasswordStore(context);
        }
        return ourInstance;
    }

    final String findPassword(org.zenvovel.book.Book book) {
        final ArrayList<String> keyList = new ArrayList<>();
        // The book-id key always comes first, so keyList.get(0) below is the book's own key.
        keyList.add("book://" + book.getId());
        for (Uri uri : book.uris()) {
            if ("file".equals(uri.getScheme())) {
                keyList.add(uri.getPath());
            }
        }
        for (String key : keyList) {
            final String cached = (String) passwords.get(key);
            if (cached != null) {
                return cached;
            }
            final String raw = ContentConfigStore.getInstance(appContext)
                    .newStringSetting(PDF_PASSWORD_GROUP, key, "")
                    .getString();
            // An empty string is the setting's default, which means nothing was stored under this
            // key.
            if (raw.isEmpty()) {
                continue;
            }
            try {
                final String password = KeyStoreCipher.decrypt(appContext, raw, PDF_PASSWORD_KEY_ALIAS);
                // A password found through a file-path key is cached under the book-id key. The
                // next lookup for the same book then hits memory on the first key.
                passwords.put(keyList.get(0), password);
                return password;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    final void savePassword(org.zenvovel.book.Book book, String password) {
        // Null or empty passwords are never cached or stored.
        if (password == null || password.isEmpty()) {
            return;
        }
        final String key = "book://" + book.getId();
        // The memory cache is updated before encryption, so the password stays usable for this
        // process even if encrypting or storing it fails.
        passwords.put(key, password);
        try {
            final String encryptedPassword = KeyStoreCipher.encrypt(appContext, password, PDF_PASSWORD_KEY_ALIAS);
            ContentConfigStore.getInstance(appContext)
                    .newStringSetting(PDF_PASSWORD_GROUP, key, "")
                    .setString(encryptedPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String PDF_PASSWORD_GROUP = "PDFPassword";
    private static final String PDF_PASSWORD_KEY_ALIAS = "PDFPasswordKeyAlias";
}
