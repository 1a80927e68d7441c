/*
 * Shows a confirmation dialog for returning a DRM book; the dialog can't be dismissed by back or
 * outside taps. Confirming calls drmInfo.returnBook with a success action and cancelCallback. The
 * success action runs on the UI thread, marks the book's source catalogs obsolete, syncs the book,
 * then runs attemptCallback. The Cancel button only dismisses the dialog and runs no callback.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

import app.data.OpdsCoverUri;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.theme.ThemeButtons;

public abstract class ReturnBookDialog {
	public static void show(final Activity activity, final DRMInfo drmInfo, final Runnable attemptCallback, final Runnable cancelCallback) {
		final AlertDialog dialog = new MonochromeDialogBuilder(activity)
			.setIcon(0).setCancelable(false)
			.setTitle(activity.getString(ResourceIds.returnBookTitle, drmInfo.book.getTitle()))
			.setMessage(ResourceIds.returnBookMessage)
			.setPositiveButton(ResourceIds.returnBookButton, (dialog1, which) -> {
				drmInfo.returnBook(() -> activity.runOnUiThread(() -> {
					final LibraryClient client = LibraryClient.getInstance(activity);
					// A set, so a catalog named by both the stored origin option and a cover URI
					// is handled once.
					final Set<String> catalogUrls = new HashSet<>();
					final String sourceCatalogUrl = client.getOption(drmInfo.book, "opds:origin-catalog-url");
					if (sourceCatalogUrl != null && !sourceCatalogUrl.isEmpty()) {
						catalogUrls.add(sourceCatalogUrl);
					}
					for (Uri uri : drmInfo.book.uris()) {
						OpdsCoverUri coverUri = OpdsCoverUri.fromUri(uri);
						if (coverUri != null) {
							catalogUrls.add(coverUri.origin);
						}
					}
					// Каталоги, из которых получена книга, помечаются устаревшими.
					for (String catalogUrl : catalogUrls) {
						// Try-with-resources closes each catalog handle right after its content is
						// marked obsolete.
						try (Catalog hiddenCatalog = Catalog.create(catalogUrl)) {
							hiddenCatalog.markAllContentObsolete();
						}
					}
					BookSyncUtil.syncBook(activity, drmInfo.book);
					attemptCallback.run();
				}), cancelCallback);
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		// Buttons are styled in the show listener because they exist only once the dialog is
		// shown.
		dialog.setOnShowListener(di -> ThemeButtons.styleDefaultButtons(activity, dialog));
		dialog.show();
	}
}
