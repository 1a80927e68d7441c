/*
 * Turns sync broadcasts into WorkManager jobs for the library, bookmarks, shelves and positions.
 * Each job runs under a fixed unique name, so the chosen ExistingWorkPolicy decides whether a new
 * request is dropped, replaces a queued one or chains after it. The package-level helpers let
 * workers queue follow-up work under the same names. Every request waits for a connected network.
 */
package org.zenvovel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import routes.BroadcastAction;

import org.zenvovel.book.BookEvent;

@Keep
public class SyncReceiver extends BroadcastReceiver {
	private static final String TAG = "FBReader.Sync";
	private static final String CLOUD_LIBRARY_SYNC_WORK = "org.zenvovel.sync.CLOUD_LIBRARY_DATABASE";
	private static final String PERIODIC_CLOUD_LIBRARY_SYNC_WORK = "org.zenvovel.sync.PERIODIC_CLOUD_LIBRARY_DATABASE";
	private static final String BOOKMARKS_SYNC_WORK = "org.zenvovel.sync.BOOKMARKS";
	private static final String SHELVES_SYNC_WORK = "org.zenvovel.sync.SHELVES";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent yields a null action, which matches no branch, so nothing is scheduled.
		final String action = intent != null ? intent.getAction() : null;
		try {
			if ("android.fbreader.action.SYNC_ENABLE".equals(action)) {
				scheduleLibrarySync(context);
				quickSync(context, true);
			} else if ("android.fbreader.action.SYNC_DISABLE".equals(action)) {
				cancel(context);
			} else if ("android.fbreader.action.SYNC_LIBRARY".equals(action)) {
				syncLibrary(context);
			} else if ("android.fbreader.action.SYNC_QUICK".equals(action)) {
				// When the extra is absent, positions are included.
				quickSync(context, intent.getBooleanExtra("includePositions", true));
			} else if ("android.fbreader.action.SYNC_POSITION_CHANGED".equals(action)) {
				PositionSync.schedule(context, false);
			} else if (BroadcastAction.LIBRARY_BOOK.getAction(context).equals(action)
				&& BookEvent.Type.Added.name().equals(intent.getStringExtra("type"))) {
				syncLibrary(context);
			}
		} catch (Throwable t) {
			// Every failure is logged here, so a scheduling error never escapes onReceive.
			Log.e(TAG, "sync receiver failure for " + action, t);
		}
	}

	private static void syncLibrary(Context context) {
		// KEEP leaves a queued or running library sync in place, so repeated triggers collapse
		// into one run.
		enqueueLibrarySync(context, ExistingWorkPolicy.KEEP);
	}

	private static void cancel(Context context) {
		final WorkManager workManager = WorkManager.getInstance(context);
		workManager.cancelUniqueWork(CLOUD_LIBRARY_SYNC_WORK);
		workManager.cancelUniqueWork(PERIODIC_CLOUD_LIBRARY_SYNC_WORK);
		// Position workers are cancelled by tag, because WorkManager tags each request with its
		// worker class name.
		workManager.cancelAllWorkByTag(PositionsSyncWorker.class.getName());
		workManager.cancelUniqueWork(BOOKMARKS_SYNC_WORK);
		workManager.cancelUniqueWork(SHELVES_SYNC_WORK);
	}

	private static void scheduleLibrarySync(Context context) {
		// Runs every 4 hours. KEEP means a repeated enable broadcast does not restart the period.
		final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
			CloudLibrarySyncWorker.class, 4, TimeUnit.HOURS
		).setConstraints(networkConstraints()).build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
			PERIODIC_CLOUD_LIBRARY_SYNC_WORK,
			ExistingPeriodicWorkPolicy.KEEP,
			request
		);
	}

	private static void quickSync(Context context, boolean includePositions) {
		if (includePositions) {
			PositionSync.schedule(context, true);
		}
		// REPLACE cancels any pending or running job of the same name, so the newest quick sync
		// starts fresh.
		enqueue(context, BOOKMARKS_SYNC_WORK, BookmarksSyncWorker.class, ExistingWorkPolicy.REPLACE);
		enqueue(context, SHELVES_SYNC_WORK, ShelvesSyncWorker.class, ExistingWorkPolicy.REPLACE);
	}

	static void syncPositionsAndShelvesAfterLibrary(Context context) {
		PositionSync.schedule(context, true);
		// APPEND_OR_REPLACE runs this after the current shelves work. If that work failed or was
		// cancelled, it replaces the chain instead.
		enqueue(
			context,
			SHELVES_SYNC_WORK,
			ShelvesSyncWorker.class,
			ExistingWorkPolicy.APPEND_OR_REPLACE
		);
	}

	static void continueLibrarySync(Context context) {
		// Chains another library sync after the current one rather than dropping it as KEEP would.
		enqueueLibrarySync(context, ExistingWorkPolicy.APPEND_OR_REPLACE);
	}

	private static void enqueueLibrarySync(Context context, ExistingWorkPolicy policy) {
		final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
			CloudLibrarySyncWorker.class
		).setConstraints(networkConstraints()).build();
		WorkManager.getInstance(context).enqueueUniqueWork(CLOUD_LIBRARY_SYNC_WORK, policy, request);
	}

	private static void enqueue(
		Context context,
		String workName,
		Class<? extends ListenableWorker> workerClass,
		ExistingWorkPolicy policy
	) {
		final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
			.setConstraints(networkConstraints())
			.build();
		WorkManager.getInstance(context).enqueueUniqueWork(workName, policy, request);
	}

	static Constraints networkConstraints() {
		// Any connected network satisfies the constraint. Without one, the work waits.
		return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
	}
}
