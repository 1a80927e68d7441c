package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

import app.zalnemex.R;

import org.zenvovel.sync.SyncAccount;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * The sync state that the sync panel shows: whether a sync run is going on (tracking.SyncTracker
 * reports each run's start and end), when a run last finished, and whether sync can run at all.
 * It also owns the notification channel of the sync notifications.
 */
public final class SyncNotifier {
	private static final String CHANNEL_ID = "sync";

	private static final AtomicInteger ourRunningCount = new AtomicInteger();
	/** Whether the last sync run that finished failed (e.g. the server could not be reached). */
	private static volatile boolean ourLastRunFailed;

	private SyncNotifier() {
	}

	/**
	 * The end of the last sync run that finished its work, in epoch milliseconds; 0 before the
	 * first. Kept in the group "Sync", which enabling sync clears.
	 */
	private static StringSetting lastSyncTime(Context context) {
		return ContentConfigStore.getInstance(context).newStringSetting("Sync", "lastRun", "0");
	}

	public static void onSyncStarted() {
		ourRunningCount.incrementAndGet();
	}

	public static void onSyncFinished(Context context, boolean success) {
		ourRunningCount.updateAndGet(count -> count > 0 ? count - 1 : 0);
		ourLastRunFailed = !success;
		if (success) {
			lastSyncTime(context).setString(String.valueOf(System.currentTimeMillis()));
		}
	}

	/**
	 * True while at least one sync worker of this process is running.
	 */
	public static boolean isSyncing() {
		return ourRunningCount.get() > 0;
	}

	public static boolean isSyncRunning() {
		return isSyncing();
	}

	/**
	 * 0 when no run has finished since sync was last enabled or reset.
	 */
	public static long getLastSyncTime(Context context) {
		try {
			return Long.parseLong(lastSyncTime(context).getString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Sync can run once a cloud account is signed in, and its last run did not fail; otherwise the
	 * sync button shows the problem and signs in again, which starts a new sync.
	 */
	public static boolean isAvailable(Context context) {
		final String account = SyncAccount.getCloudAccount(context);
		return account != null && !account.isEmpty() && !ourLastRunFailed;
	}

	/**
	 * Forgets the last run, as after a new sign-in or when sync is turned off.
	 */
	public static void reset(Context context) {
		ourLastRunFailed = false;
		lastSyncTime(context).setString("0");
	}

	/**
	 * Creates the notification channel that sync notifications are posted to, before a sync
	 * download starts. Creating an existing channel again changes nothing.
	 */
	public static void prepare(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		final NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.createNotificationChannel(new NotificationChannel(
				CHANNEL_ID,
				context.getString(R.string.sync_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			));
		}
	}
}
