/*
 * Runs one bookmarks sync through WorkManager when the sync policy allows the configured mode. It
 * refuses to overlap with another run in the same process and reports the start and end to
 * SyncTracker.
 */
package org.zenvovel.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zenvovel.library.LibraryClient;

import tracking.SyncTracker;

@Keep
public class BookmarksSyncWorker extends Worker {
    private static final String TAG = "FBReader.Sync";
    /**
     * Static, so it is shared by every instance of this worker in the process; the finally block
     * resets it on each exit path after it was set.
     */
    private static final AtomicBoolean ourIsRunning = new AtomicBoolean(false);

    public BookmarksSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final SyncSettings.Mode mode = (SyncSettings.Mode) SyncSettings.get(context).bookmarksSyncMode.getEnum();
        if (!SyncPolicy.isAllowed(context, mode)) {
            return Result.success();
        }
        // A skipped run counts as success, so WorkManager does not reschedule it.
        if (!ourIsRunning.compareAndSet(false, true)) {
            Log.i(TAG, "bookmarks sync: skipped, another worker is already running");
            return Result.success();
        }

        SyncTracker.start(context);
        boolean retry = false;
        boolean success = false;
        Result result;
        try {
            BookmarkSync.syncBookmarks(context, LibraryClient.getInstance(context));
            success = true;
            result = Result.success();
        } catch (NativeCloudRequest.RequestException e) {
            // Every request error asks WorkManager to retry, but only code 1 sets the flag passed
            // to SyncTracker.
            retry = e.code == 1;
            Log.w(TAG, "native bookmarks sync failed", e);
            result = Result.retry();
        } catch (Throwable t) {
            Log.e(TAG, "bookmarks sync: unexpected failure", t);
            result = Result.failure();
        } finally {
            SyncTracker.finish(context, success, retry);
            ourIsRunning.set(false);
        }
        return result;
    }
}
