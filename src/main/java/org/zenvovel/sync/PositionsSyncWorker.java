/*
 * Runs as a WorkManager job that syncs reading positions through NativeSync. It checks the
 * positions sync mode against SyncPolicy and returns early when the policy refuses it.
 * ourIsRunning is shared by every worker in the process, so only one sync runs at a time.
 * SyncTracker is started before the native call and finished in every case once the call has
 * begun.
 */
package org.zenvovel.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zenvovel.library.LibraryClient;

import tracking.SyncTracker;

/**
 * Syncs the reading positions of the library's books, when the positions mode allows it. Like the
 * bookmarks worker, it runs at most once at a time per process.
 */
@Keep
public class PositionsSyncWorker extends Worker {
	private static final String TAG = "FBReader.Sync";
	private static final AtomicBoolean ourIsRunning = new AtomicBoolean(false);

	public PositionsSyncWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		final Context context = getApplicationContext();
		final SyncSettings.Mode mode = (SyncSettings.Mode) SyncSettings.get(context).positionsSyncMode.getEnum();
		if (!SyncPolicy.isAllowed(context, mode)) {
			// Success rather than retry, so WorkManager does not rerun a sync that the user's
			// settings forbid.
			return Result.success();
		}
		if (!ourIsRunning.compareAndSet(false, true)) {
			Log.i(TAG, "positions sync: skipped, another worker is already running");
			// A skipped run reports success and is not retried; the worker that is already running
			// does the sync.
			return Result.success();
		}
		boolean success = false;
		boolean retry = false;
		SyncTracker.start(context);
		try {
			NativeSync.syncPositions(context, LibraryClient.getInstance(context));
			success = true;
			return Result.success();
		} catch (NativeCloudRequest.RequestException e) {
			// Every RequestException asks for a retry; retry is only true for code 1, and it is
			// passed to SyncTracker.finish.
			retry = e.code == 1;
			Log.w(TAG, "native positions sync failed", e);
			return Result.retry();
		} catch (Throwable t) {
			Log.e(TAG, "positions sync: unexpected failure", t);
			// Any other throwable ends the job for good and is not retried.
			return Result.failure();
		} finally {
			// The finally block runs after the return value has been chosen, so success and retry
			// already hold their final values here.
			SyncTracker.finish(context, success, retry);
			// Clearing the flag here, even after a throw, keeps later workers from being skipped
			// forever.
			ourIsRunning.set(false);
		}
	}
}
