/*
 * Drives a sync panel inside an activity. It binds the panel's views, wires the close and sync-now
 * buttons, and registers a receiver for sync status broadcasts that redraws the panel and runs the
 * completion callback. refresh is the one render path: it reads the account token, the notifier's
 * syncing flag and its last sync time, and falls back to a stored setting. Authorization goes
 * through the native cloud flow, and an authorizing flag guards it. The constructor registers the
 * receiver, and unregisterReceiver is the matching teardown that acts only once.
 */
package org.zenvovel.sync;

import ui.MediaControls;
import notification.SyncNotifier;
import routes.BroadcastAction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.zalnemex.R;

import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.network.auth.NativeCloudAuthorization;

public final class SyncStatusView {
	private final Activity activity;
	private final View container;
	private final TextView statusText;
	private final TextView sizeText;
	private final View syncButton;
	private final Runnable onClose;
	private final Runnable onSyncComplete;
	/**
	 * Every status broadcast redraws the panel and also runs onSyncComplete, whatever the status
	 * says.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
			onSyncComplete.run();
		}
	};

	private boolean authorizing;
	/**
	 * Lets unregisterReceiver run once; a second unregister of the same receiver would make
	 * Android throw IllegalArgumentException.
	 */
	private boolean receiverUnregistered;

	public SyncStatusView(Activity activity, Runnable onClose, Runnable onSyncComplete) {
		this.activity = activity;
		this.container = activity.findViewById(R.id.sync_panel);
		this.statusText = (TextView) activity.findViewById(R.id.sync_account);
		this.sizeText = (TextView) activity.findViewById(R.id.sync_status);
		this.syncButton = activity.findViewById(R.id.sync_now);
		this.onClose = onClose;
		this.onSyncComplete = onSyncComplete;
		activity.findViewById(R.id.sync_close).setOnClickListener(this::onBackClicked);
		syncButton.setOnClickListener(view -> onSyncClicked(activity, view));
		activity.registerReceiver(receiver, BroadcastAction.SYNC_STATUS.intentFilter(activity), 4);
		refresh();
	}

	private void onBackClicked(View view) {
		hideAndRun();
	}

	/**
	 * The requests are no-ops when sync is disabled; the immediate refresh hides the button if the
	 * notifier already reports syncing.
	 */
	private void onSyncClicked(Activity activity, View view) {
		SyncBroadcasts.requestLibraryAndQuickSync(activity);
		refresh();
	}

	/**
	 * Fallback for the last sync time: parses the lastSync setting as epoch millis, and any
	 * RuntimeException, such as parsing null or text, yields 0, which refresh shows as unknown.
	 */
	private long readLastSyncTime() {
		try {
			final SyncSettings config = SyncSettings.get(activity);
			return Long.parseLong(config.lastSync.getString());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Returns true only when the panel was visible and has now been hidden, so hideAndRun runs
	 * onClose only on a real close.
	 */
	public boolean hide() {
		if (container.getVisibility() != View.VISIBLE) {
			return false;
		}
		container.setVisibility(View.GONE);
		return true;
	}

	public void unregisterReceiver() {
		if (receiverUnregistered) {
			return;
		}
		receiverUnregistered = true;
		activity.unregisterReceiver(receiver);
	}

	public boolean hideAndRun() {
		if (!hide()) {
			return false;
		}
		onClose.run();
		return true;
	}

	public boolean canSync() {
		return SyncNotifier.isAvailable(activity);
	}

	public boolean isSyncEnabled() {
		return SyncSettings.get(activity).enabled.isEnabled();
	}

	/**
	 * The authorizing flag drops repeat calls until one of the three handlers clears it.
	 */
	public void startAuthorization() {
		if (authorizing) {
			return;
		}
		authorizing = true;
		NativeCloudAuthorization.authorize(activity, new NativeCloudAuthorization.Callback() {
			@Override
			public void onSuccess(String account) {
				// Each handler is posted with runOnUiThread, so view updates and the flag change
				// run on the UI thread.
				activity.runOnUiThread(() -> handleSuccess());
			}

			@Override
			public void onFailure(ErrorResponse failure) {
				activity.runOnUiThread(() -> handleFailure(failure));
			}

			@Override
			public void onCancelled(String cloudName) {
				activity.runOnUiThread(() -> handleCancel());
			}

			private void handleSuccess() {
				// Sync must be enabled before updateSyncState; otherwise that call would take its
				// disable branch.
				authorizing = false;
				SyncSettings.get(activity).enabled.setEnabled(true);
				SyncNotifier.reset(activity);
				SyncBroadcasts.updateSyncState(activity);
				refresh();
				onSyncComplete.run();
			}

			private void handleFailure(ErrorResponse failure) {
				final String message = NetworkErrorMessages.describeError(activity, failure);
				authorizing = false;
				// A failure without a describable message only refreshes, with no toast.
				if (!TextUtils.isEmpty(message)) {
					MediaControls.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
				refresh();
			}

			private void handleCancel() {
				authorizing = false;
				refresh();
			}
		});
	}

	public void refresh() {
		final String account = SyncAccount.getCloudAccount(activity);
		// A null or empty token puts the unknown text into the account format string.
		statusText.setText(activity.getString(R.string.sync_account_format, TextUtils.isEmpty(account) ? activity.getString(R.string.sync_unknown) : account));
		final boolean syncing = SyncNotifier.isSyncing();
		if (syncing) {
			sizeText.setText(R.string.sync_in_progress);
		} else {
			// The notifier's time comes first; if it is 0 the stored setting is used, and 0 again
			// shows unknown.
			long lastSync = SyncNotifier.getLastSyncTime(activity);
			if (lastSync == 0) {
				lastSync = readLastSyncTime();
			}
			final CharSequence lastSyncText = lastSync > 0 ? RelativeTimeFormatter.formatRelativeTime(activity, lastSync) : activity.getText(R.string.sync_unknown);
			sizeText.setText(activity.getString(R.string.sync_last_time, lastSyncText));
		}
		// Only refresh changes the button, so it stays hidden until a later refresh, for example
		// one caused by a status broadcast.
		syncButton.setVisibility(syncing ? View.GONE : View.VISIBLE);
	}

	public void show() {
		refresh();
		// bringToFront comes before showing the panel, so it draws above its sibling views.
		container.bringToFront();
		container.setVisibility(View.VISIBLE);
	}
}
