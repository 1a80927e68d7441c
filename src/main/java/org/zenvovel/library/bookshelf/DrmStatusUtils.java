/*
 * Decides whether opening a book must first show a DRM status dialog. Status codes 122 to 125
 * count as errors. showDrmStatus checks the book's DRMInfo first, then the plugin license status
 * for books with an .lcpdf file, and otherwise opens the book.
 */
package org.zenvovel.library.bookshelf;

import app.dialogs.ErrorMessages;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import org.zenvovel.book.Book;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.LcpPDFPlugin;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.text.lcp.DRMInfo;

public abstract class DrmStatusUtils {
	public static MonochromeDialogBuilder createDrmDialog(Context context, Book book, int errorCode) {
		final MonochromeDialogBuilder builder = new MonochromeDialogBuilder(context);
		builder.setIcon(0);
		builder.setCancelable(false);

		final String title = ErrorMessages.getErrorCodeText(context, errorCode);
		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(context.getString(ResourceIds.drmDialogMessage, TextUtils.htmlEncode(book.getTitle()))));
		return builder;
	}

	static boolean hasLcpFile(Context context, Book book) {
		return findLcpFile(context, book) != null;
	}

	public static boolean isDrmErrorStatus(int errorCode) {
		switch (errorCode) {
			case 122:
			case 123:
			case 124:
			case 125:
				return true;
		}
		return false;
	}

	public static boolean isDrmError(DRMInfo drmInfo) {
		return drmInfo != null && isDrmErrorStatus(drmInfo.statusCode);
	}

	/**
	 * Returns the first book file whose extension equals "lcpdf", or null if none matches. The
	 * comparison is case-sensitive.
	 */
	private static UriFile findLcpFile(Context context, Book book) {
		for (UriFile file: book.files(context)) {
			if ("lcpdf".equals(file.extension())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Returns the DRMInfo status when it is an error code; otherwise returns the LCP PDF plugin's
	 * license status for the first .lcpdf file.
	 */
	public static int getLicenseStatus(Context context, Book book) {
		final DRMInfo info = DRMInfo.info(book, null);
		if (isDrmError(info)) {
			return info.statusCode;
		}
		final UriFile file = findLcpFile(context, book);
		if (file != null) {
			try {
				// Any failure while resolving the plugin or reading its status is swallowed and
				// falls through to the default code.
				final FormatPlugin plugin = PluginCollection.instance(context).pluginForFile(file);
				if (plugin instanceof LcpPDFPlugin) {
					return ((LcpPDFPlugin) plugin).licenseStatusCode(file);
				}
			} catch (Throwable ignored) {
			}
		}
		// Fallback used when there is no DRM error, no .lcpdf file or no LCP PDF plugin. Because
		// 126 lies outside 122 to 125, showDrmStatus opens the book.
		return 126;
	}

	static void showDrmStatus(LibraryActivity activity, Book book) {
		final DRMInfo drmInfo = DRMInfo.info(book, null);
		if (isDrmError(drmInfo)) {
			BookContextMenu.showDrmStatus(activity, book, drmInfo.statusCode);
			return;
		}
		if (findLcpFile(activity, book) == null) {
			BookCovers2.openBookActivity(activity, book);
			return;
		}
		// The license check runs off the UI thread. Its result is applied on the UI thread and
		// dropped if the activity is finishing or destroyed by then.
		BookCovers2.executor.execute(() -> {
			final int statusCode = DrmStatusUtils.getLicenseStatus(activity, book);
			activity.runOnUiThread(() -> {
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				if (DrmStatusUtils.isDrmErrorStatus(statusCode)) {
					BookContextMenu.showDrmStatus(activity, book, statusCode);
				} else {
					BookCovers2.openBookActivity(activity, book);
				}
			});
		});
	}
}
