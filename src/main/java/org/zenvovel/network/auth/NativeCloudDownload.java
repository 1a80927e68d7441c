/*
 * Fetches remote content through native code, either into a file with progress callbacks or as a
 * byte array. When authorizeFirst is set, download runs authorization first. On success it calls
 * itself again on the given executor with authorizeFirst false, so that second pass goes straight
 * to downloadNative. Both native paths call ensureInitialized beforehand, which supplies the
 * context the native layer relies on.
 */
package org.zenvovel.network.auth;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import cloud.AuthConfig;
import cloud.Cancellations;
import notification.SyncNotifier;

import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.network.ErrorResponse;

public abstract class NativeCloudDownload {
    @Keep
    public interface FileCallback {
        void onProgress(long transferred, long total);
        void onSuccess(UriFile file);
        void onFailure(ErrorResponse error);
    }

    @Keep
    public interface DataCallback {
        void onSuccess(byte[] data);
        void onFailure(ErrorResponse error);
    }

    public static void download(
        Context context,
        String url,
        RegularFile targetFile,
        boolean authorizeFirst,
        Executor executor,
        FileCallback callback
    ) {
        if (authorizeFirst) {
            final Context appContext = context.getApplicationContext();
            // The application context is captured so that the deferred download does not hold the
            // caller's context.
            NativeCloudAuthorization.authorize(appContext, new NativeCloudAuthorization.Callback() {
                @Override
                public void onSuccess(String token) {
                    try {
                        // If the executor rejects the task, the catch below reports a fixed retry
                        // message. An exception inside the task becomes an ErrorResponse with both
                        // codes 0 and the URL.
                        executor.execute(() -> {
                            try {
                                SyncNotifier.prepare(appContext);
                                download(appContext, url, targetFile, false, executor, callback);
                            } catch (Throwable error) {
                                callback.onFailure(new ErrorResponse(0, 0, error.getMessage(), url));
                            }
                        });
                    } catch (RejectedExecutionException error) {
                        callback.onFailure(new ErrorResponse(0, 0, "Too many pending downloads. Please try again.", url));
                    }
                }

                @Override
                public void onCancelled(String message) {
                    // A cancelled sign-in goes to Cancellations with this anonymous callback as
                    // the source, so the caller's FileCallback receives neither success nor
                    // failure.
                    Cancellations.reportCancelled(this, message);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    callback.onFailure(error);
                }
            });
            // Returning here keeps the native download from starting before authorization
            // finishes.
            return;
        }
        NativeCloudAuthorization.ensureInitialized(context);
        downloadNative("BgEaJHoG56", AuthConfig.SERVER_CLIENT_ID, "4cXJOUF4tzfK6xsGDbsXamND3HViEalTqFXrIjrW082S3XMUMuSayyVG", url, targetFile, callback);
    }

    public static void getData(Context context, String url, DataCallback callback) {
        NativeCloudAuthorization.ensureInitialized(context);
        getNative("BgEaJHoG56", AuthConfig.SERVER_CLIENT_ID, "4cXJOUF4tzfK6xsGDbsXamND3HViEalTqFXrIjrW082S3XMUMuSayyVG", url, callback);
    }

    private static native void downloadNative(
        String clientId,
        String webClientId,
        String clientKey,
        String url,
        RegularFile targetFile,
        FileCallback callback
    );

    private static native void getNative(String clientId, String webClientId, String clientKey, String url, DataCallback callback);
}
