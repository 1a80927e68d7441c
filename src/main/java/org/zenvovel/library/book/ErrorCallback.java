/*
 * Download listener for the book info screen that ignores successful downloads and, on failure,
 * shows a long toast describing the network error.
 */
package org.zenvovel.library.book;

import ui.MediaControls;

import android.text.TextUtils;
import android.widget.Toast;

import res.Strings;

import app.download.DownloadManager;

import org.zenvovel.book.Book;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;

class ErrorCallback implements DownloadManager.DownloadListener {
	final BookInfoActivity activity;

	ErrorCallback(BookInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Book book, RegularFile file) {
	}

	@Override
	public void onFailure(ErrorResponse error) {
		// Message lookup and toast both run on the UI thread; a null or empty description falls
		// back to the generic download-error string.
		activity.runOnUiThread(() -> {
			String message = NetworkErrorMessages.describeError(activity, error);
			MediaControls.makeText(
				activity,
				TextUtils.isEmpty(message) ? activity.getString(Strings.downloadError) : message,
				Toast.LENGTH_LONG
			).show();
		});
	}
}
