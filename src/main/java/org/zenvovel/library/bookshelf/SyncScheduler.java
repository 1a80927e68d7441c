/*
 * Requests a library sync about once a minute while registered. register listens for sync-status
 * broadcasts and tries to sync at once. Each request and each broadcast schedules a run 60 s after
 * the later of this object's last request and SyncNotifier's last sync time. Nothing is requested
 * while sync is disabled or already running. unregister cancels the pending run and the receiver.
 * All scheduling goes through one main-looper handler.
 */
package org.zenvovel.library.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import notification.SyncNotifier;
import routes.BroadcastAction;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.sync.SyncSettings;

final class SyncScheduler {
	static void scheduleFromReceiver(SyncScheduler scheduler) {
		scheduler.scheduleDelayedSync();
	}

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable syncRunnable = this::onDelayedSync;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			scheduleFromReceiver(SyncScheduler.this);
		}
	};
	private boolean registered;
	private long lastSyncTime;

	SyncScheduler(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}

	private void onDelayedSync() {
		syncNow(true);
	}

	private void syncNow(boolean fromDelayedSync) {
		// Removing callbacks first keeps at most one run pending, and a delayed run that fires
		// after unregister does nothing.
		handler.removeCallbacks(syncRunnable);
		if (fromDelayedSync && !registered) {
			return;
		}
		if (!SyncSettings.get(appContext).enabled.isEnabled()) {
			return;
		}
		if (SyncNotifier.isSyncRunning()) {
			return;
		}
		lastSyncTime = System.currentTimeMillis();
		SyncBroadcasts.requestLibraryAndQuickSync(appContext);
		scheduleDelayedSync();
	}

	private void scheduleDelayedSync() {
		handler.removeCallbacks(syncRunnable);
		if (!registered || !SyncSettings.get(appContext).enabled.isEnabled() || SyncNotifier.isSyncRunning()) {
			return;
		}
		// If the last sync was 30 s ago, the delay is 30 s; if it was over a minute ago, the delay
		// clamps to 0.
		long lastSync = Math.max(lastSyncTime, SyncNotifier.getLastSyncTime(appContext));
		long delay = Math.max(0L, (lastSync + 60_000L) - System.currentTimeMillis());
		handler.postDelayed(syncRunnable, delay);
	}

	void register() {
		if (registered) {
			return;
		}
		registered = true;
		// RECEIVER_NOT_EXPORTED delivers only broadcasts from this app.
		appContext.registerReceiver(receiver, BroadcastAction.SYNC_STATUS.intentFilter(appContext), Context.RECEIVER_NOT_EXPORTED);
		syncNow(false);
	}

	void unregister() {
		if (!registered) {
			return;
		}
		registered = false;
		handler.removeCallbacks(syncRunnable);
		appContext.unregisterReceiver(receiver);
	}
}
