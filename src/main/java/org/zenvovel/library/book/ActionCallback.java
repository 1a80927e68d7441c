/*
 * Receives network download callbacks for the book info screen. Failures become a long toast shown
 * on the activity's UI thread. Progress and completion go to the shared ListenerDefaults handlers,
 * and a ready file is ignored.
 */
package org.zenvovel.library.book;

import uiutil.DeviceUtils;

import android.text.TextUtils;
import android.widget.Toast;

import resources.StringIds;

import bookaccess.ListenerDefaults;
import bookaccess.NetworkClient;

import org.zenvovel.book.Book;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrors;

class ActionCallback implements NetworkClient.Listener {
    final BookInfoActivity activity;

    ActionCallback(BookInfoActivity activity) {
        this.activity = activity;
    }

    /**
     * Falls back to the generic download-error string when the error yields no description, so the
     * toast is never blank.
     */
    private void showError(ErrorResponse error) {
        String msg = NetworkErrors.describe(activity, error);
        if (TextUtils.isEmpty(msg)) {
            msg = activity.getString(StringIds.downloadError);
        }
        Toast toast = DeviceUtils.makeToast(activity, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onComplete() {
        ListenerDefaults.complete(this);
    }

    @Override
    public void onFileReady(Book book, RegularFile file) {
    }

    @Override
    public void onFailure(final ErrorResponse error) {
        // Failures may arrive off the UI thread, so the toast is posted through runOnUiThread.
        activity.runOnUiThread(() -> showError(error));
    }

    @Override
    public void onProgress(long bytesDone, long bytesTotal) {
        ListenerDefaults.progress(this, bytesDone, bytesTotal);
    }
}
