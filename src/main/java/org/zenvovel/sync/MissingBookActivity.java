package org.zenvovel.sync;

import ui.DeviceUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import network.CallbackDefaults;
import network.NetworkClient;

import org.zenvovel.book.Book;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrors;

import res.Ids;
import res.Layouts;
import res.Strings;

public class MissingBookActivity extends BaseActivity {
    private boolean downloadInProgress;

    /**
     * Can be called from any thread. The toast is always shown on the main looper.
     */
    static void showMessage(Context context, int messageId) {
        postToast(context, messageId);
    }

    private static void postToast(Context context, int messageId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> DeviceUtils.makeToast(context, messageId, Toast.LENGTH_LONG).show());
    }

    @Override
    protected int layoutId() {
        return Layouts.missingBook;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without an intent there is no title or uri to work with.
        if (intent == null) {
            finish();
            return;
        }
        final String title = intent.getStringExtra("fbreader.sync.missing.book.title");
        final TextView textView = findViewById(Ids.message);
        textView.setText(getResources().getString(Strings.missingBookMessage, title));
        // The user must choose either to dismiss or to download.
        setFinishOnTouchOutside(false);
        if (intent.getBooleanExtra("fbreader.sync.missing.book.auto.download", false)) {
            // The view argument is not used, so null is passed for the automatic path.
            downloadBook(null);
        }
    }

    public void dismiss(View view) {
        finish();
    }

    public void downloadBook(View view) {
        // Stops repeated taps from starting more than one download.
        if (downloadInProgress) {
            return;
        }

        final Intent intent = getIntent();
        // The download uri comes from the intent data, so there is nothing to fetch without it.
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        downloadInProgress = true;
        final Context context = getApplicationContext();
        // Removes the notification that led here. 268435455 is the id used when the extra is
        // absent.
        org.zenvovel.common.Notifications.cancel(
                context,
                intent.getIntExtra("fbreader.sync.missing.book.notification.id", 268435455)
        );
        // Callbacks get the application context because this activity finishes right after the
        // call, while the callbacks may run later.
        final boolean started = NetworkClient.download(
                context,
                intent.getData().toString(),
                intent.getStringExtra("fbreader.sync.missing.book.mime"),
                new NetworkClient.Callback() {
                    @Override
                    public void onStart() {
                        CallbackDefaults.onStart(this);
                    }

                    @Override
                    public void onSuccess(Book book, RegularFile file) {
                        showMessage(context, Strings.bookDownloaded);
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        // The toast is built on the main looper. It shows the download-failed
                        // text, followed by ": " and the description when one exists.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            final String description = NetworkErrors.describe(context, error);
                            final String message = description != null
                                    ? context.getString(Strings.downloadFailed) + ": " + description
                                    : context.getString(Strings.downloadFailed);
                            DeviceUtils.makeToast(context, message, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                        CallbackDefaults.onProgress(this, downloaded, total);
                    }
                }
        );
        // The flag is reset only when no download started.
        if (!started) {
            downloadInProgress = false;
        }
        // The activity closes in every case. The outcome is reported by toasts.
        finish();
    }
}
