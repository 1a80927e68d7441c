package org.zenvovel.sync;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the reading-position sync as one unique WorkManager job tagged with the worker's
 * class name (SyncReceiver cancels it by that tag).
 */
abstract class PositionSync {
	private static final String POSITIONS_SYNC_WORK = "org.zenvovel.sync.POSITIONS";
	/**
	 * A changed position waits this long, so the changes of a reading session (one per page turn)
	 * go out in one run.
	 */
	private static final long CHANGE_DELAY_SECONDS = 60;

	/**
	 * immediately: run as soon as a network is there, replacing a run that still waits. Otherwise
	 * (a position changed) run after the delay; a run that already waits takes the change too.
	 */
	static void schedule(Context context, boolean immediately) {
		final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PositionsSyncWorker.class)
			.setConstraints(SyncReceiver.networkConstraints())
			.addTag(PositionsSyncWorker.class.getName());
		if (!immediately) {
			builder.setInitialDelay(CHANGE_DELAY_SECONDS, TimeUnit.SECONDS);
		}
		WorkManager.getInstance(context).enqueueUniqueWork(
			POSITIONS_SYNC_WORK,
			immediately ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
			builder.build()
		);
	}
}
