/*
 * Shows a message naming a book that is missing locally, and lets the user either download it from
 * the URI in the launching intent or dismiss it. A download cancels the intent's notification,
 * starts a URL download whose callbacks toast the result, and closes the activity at once. An
 * auto-download extra starts this on creation.
 */
package org.zenvovel.sync;

import ui.MediaControls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.download.DownloadManager;

import org.zenvovel.book.Book;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrors;

import app.zalnemex.R;
import res.Strings;

public class MissingBookActivity extends BaseActivity {
    /**
     * Stops a second tap from starting a second download while this instance lives.
     */
    private boolean downloadInProgress;

    static void showMessage(Context context, int messageId) {
        postToast(context, messageId);
    }

    /**
     * Posting to the main looper lets callers on any thread show the toast.
     */
    private static void postToast(Context context, int messageId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> MediaControls.makeText(context, messageId, Toast.LENGTH_LONG).show());
    }

    @Override
    protected int layoutId() {
        return R.layout.missing_book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final String title = intent.getStringExtra("fbreader.sync.missing.book.title");
        final TextView textView = findViewById(R.id.message);
        textView.setText(getResources().getString(Strings.missingBookMessage, title));
        // Touches outside the activity's window do not finish it, so the user must pick an action.
        setFinishOnTouchOutside(false);
        if (intent.getBooleanExtra("fbreader.sync.missing.book.auto.download", false)) {
            // A null view is passed because no button was tapped.
            downloadBook(null);
        }
    }

    public void dismiss(View view) {
        finish();
    }

    public void downloadBook(View view) {
        if (downloadInProgress) {
            return;
        }

        final Intent intent = getIntent();
        // Without a data URI there is nothing to download, so the activity just closes.
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        // Set before starting so that a re-entrant call returns early; it is cleared again if the
        // download does not start.
        downloadInProgress = true;
        // Callbacks use the application context, since the activity finishes right after starting
        // the download.
        final Context context = getApplicationContext();
        // The notification id falls back to a fixed value when the extra is absent.
        org.zenvovel.common.NotificationHelper.cancelNotification(
                context,
                intent.getIntExtra("fbreader.sync.missing.book.notification.id", 268435455)
        );
        final boolean started = DownloadManager.startUrlDownload(
                context,
                intent.getData().toString(),
                intent.getStringExtra("fbreader.sync.missing.book.mime"),
                new DownloadManager.DownloadListener() {
                    @Override
                    public void onStart() {
                        DownloadManager.DownloadListener.super.onStart();
                    }

                    @Override
                    public void onSuccess(Book book, RegularFile file) {
                        showMessage(context, Strings.bookDownloaded);
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            final String description = NetworkErrors.getErrorMessage(context, error);
                            // With a description, the toast reads the downloadFailed text, a
                            // colon, a space and the description; without one, it shows the
                            // downloadFailed text alone.
                            final String message = description != null
                                    ? context.getString(Strings.downloadFailed) + ": " + description
                                    : context.getString(Strings.downloadFailed);
                            MediaControls.makeText(context, message, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                        DownloadManager.DownloadListener.super.onProgress(downloaded, total);
                    }
                }
        );
        if (!started) {
            downloadInProgress = false;
        }
        // Finishes whether or not the download started; a failed start shows no message here.
        finish();
    }
}
