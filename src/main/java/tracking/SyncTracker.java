package tracking;

import android.content.Context;
import android.content.Intent;

import notification.SyncNotifier;
import routes.BroadcastAction;

/**
 * Tracks the sync workers' runs: each run calls start before its work and finish in its finally
 * block. Both update the running state that SyncNotifier reports and broadcast SYNC_STATUS, so an
 * open sync panel refreshes.
 */
public abstract class SyncTracker {
	public static void start(Context context) {
		SyncNotifier.onSyncStarted();
		sendStatus(context, null);
	}

	/**
	 * success is true when the run's work finished; retry is true when the server refused the
	 * account, so sync waits for a new authorization. Both go out as extras of the broadcast.
	 */
	public static void finish(Context context, boolean success, boolean retry) {
		SyncNotifier.onSyncFinished(context, success);
		final Intent intent = BroadcastAction.SYNC_STATUS.newIntent(context);
		intent.putExtra("success", success);
		intent.putExtra("retry", retry);
		sendStatus(context, intent);
	}

	private static void sendStatus(Context context, Intent intent) {
		context.sendBroadcast(intent != null ? intent : BroadcastAction.SYNC_STATUS.newIntent(context));
	}
}
