/*
 * Asks the user to confirm returning a DRM-protected book, then calls returnBook with two
 * callbacks. On success, the work is posted to the UI thread: collect every catalogue URL linked
 * to the book, mark each of those catalogues' content obsolete, clean up the book, then run
 * onReturned. On failure, onFailed is handed to returnBook unchanged.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

import org.zenvovel.library.LibraryStore;
import org.zenvovel.material.ThemedDialogBuilder;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.theme.ThemeUtils;

public abstract class BookReturnDialog {
    public static void show(final Activity activity, final DRMInfo drmInfo,
                            final Runnable onReturned, final Runnable onFailed) {
        AlertDialog dialog = new ThemedDialogBuilder(activity)
                .E(0)
                .C(false)
                .u(activity.getString(StringIds.returnBookQuestion, drmInfo.book.getTitle()))
                .H(StringIds.returnBookText)
                .O(StringIds.returnBookButton, (dialog1, which) -> drmInfo.returnBook(() -> activity.runOnUiThread(() -> {
                    // The stored origin-catalogue property and the links parsed from the book's
                    // URIs go into one set, so a catalogue found both ways is marked once. A null
                    // or empty property is skipped.
                    String annCatalogUrl = LibraryStore.get(activity).getBookProperty(
                            drmInfo.book, "opds:origin-catalog-url");
                    Set<String> catalogUrls = new HashSet<>();
                    if (annCatalogUrl != null && !annCatalogUrl.isEmpty()) {
                        catalogUrls.add(annCatalogUrl);
                    }
                    for (Uri uri : drmInfo.book.uris()) {
                        BookUris.CatalogLink info = BookUris.CatalogLink.parse(uri);
                        if (info != null) {
                            catalogUrls.add(info.catalogUrl);
                        }
                    }
                    // Catalogs that listed the returned book must reload their content
                    for (String url : catalogUrls) {
                        // try-with-resources closes each Catalog handle as soon as it has been
                        // marked.
                        try (Catalog catalog = Catalog.create(url)) {
                            catalog.markAllContentObsolete();
                        }
                    }
                    // Cleanup runs only after every catalogue has been marked, and onReturned runs
                    // last.
                    BookCleanup.afterReturn(activity, drmInfo.book);
                    onReturned.run();
                }), onFailed))
                .l(android.R.string.cancel, null)
                .a();

        // Styling is applied from the show listener, once the dialog has been shown.
        dialog.setOnShowListener(d -> ThemeUtils.styleDialog(activity, dialog));

        dialog.show();
    }
}
