/*
 * Runs one native shelves sync as a WorkManager job when the sync policy allows it, reporting the
 * start and the outcome to SyncTracker. A process-wide flag stops two instances from syncing at
 * the same time.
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

@Keep
public class ShelvesSyncWorker extends Worker {
	private static final String TAG = "FBReader.Sync";
	private static final AtomicBoolean ourIsRunning = new AtomicBoolean(false);

	public ShelvesSyncWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context context = getApplicationContext();
		SyncSettings.Mode account = (SyncSettings.Mode) SyncSettings.get(context).bookmarksSyncMode.getEnum();
		if (!SyncPolicy.isAllowed(context, account)) {
			return Result.success();
		}
		// Skipped runs report success so WorkManager does not reschedule them. The flag is taken
		// only after the policy check, so a refused run never holds it.
		if (!ourIsRunning.compareAndSet(false, true)) {
			Log.i(TAG, "shelves sync: skipped, another worker is already running");
			return Result.success();
		}
		boolean nativeRan = false;
		boolean nativeRetry = false;
		SyncTracker.start(context);
		try {
			NativeSync.syncShelves(context, LibraryClient.getInstance(context));
			nativeRan = true;
			return Result.success();
		} catch (NativeCloudRequest.RequestException e) {
			nativeRetry = e.code == 1;
			Log.w(TAG, "native shelves sync failed", e);
			return Result.retry();
		} catch (Throwable t) {
			Log.e(TAG, "shelves sync: unexpected failure", t);
			return Result.failure();
		} finally {
			SyncTracker.finish(context, nativeRan, nativeRetry);
			ourIsRunning.set(false);
		}
	}
}
