/*
 * Runs one native cloud library sync and maps its result code to a WorkManager result, follow-up
 * scheduling and SyncTracker reporting. Code 4 asks for another upload batch, and code 0 records
 * the sync time and starts position and shelf sync. Code 1 and all other codes retry, and a throw
 * fails the job.
 */
package org.zenvovel.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import tracking.SyncTracker;

@Keep
public class CloudLibrarySyncWorker extends Worker {
    private static final String TAG = "FBReader.Sync";
    /**
     * Process-wide guard, shared by all instances and cleared in finally.
     */
    private static final AtomicBoolean ourIsRunning = new AtomicBoolean(false);

    public CloudLibrarySyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final SyncSettings settings = SyncSettings.get(context);
        if (!settings.enabled.isEnabled()) {
            return Result.success();
        }
        // Unlike the bookmarks worker, a busy guard yields retry, so this run is repeated later
        // rather than dropped.
        if (!ourIsRunning.compareAndSet(false, true)) {
            Log.i(TAG, "cloud library sync: retrying, another worker is already running");
            return Result.retry();
        }

        SyncTracker.start(context);
        boolean success = false;
        boolean retry = false;
        Result result;
        try {
            final int code = NativeCloudLibrarySync.sync(context);
            if (code == 4) {
                // more books are waiting to be uploaded
                Log.i(TAG, "native cloud library sync: scheduling next upload batch");
                SyncReceiver.continueLibrarySync(context);
                success = true;
                result = Result.success();
            } else if (code == 0) {
                // Stored as the decimal string of System.currentTimeMillis(), and only when the
                // code is 0.
                SyncSettings.get(context).lastSync.setString(String.valueOf(System.currentTimeMillis()));
                SyncReceiver.syncPositionsAndShelvesAfterLibrary(context);
                success = true;
                result = Result.success();
            } else if (code == 1) {
                // Only this case sets the retry flag passed to SyncTracker; other failing codes
                // retry without it.
                retry = true;
                Log.w(TAG, "native cloud library sync: authentication failure");
                result = Result.retry();
            } else {
                Log.w(TAG, "native cloud library sync: failure " + code + ", retry requested");
                result = Result.retry();
            }
        } catch (Throwable t) {
            Log.e(TAG, "native cloud library sync: unexpected failure", t);
            result = Result.failure();
        } finally {
            SyncTracker.finish(context, success, retry);
            ourIsRunning.set(false);
        }
        return result;
    }
}
