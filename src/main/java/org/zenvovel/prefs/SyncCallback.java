/*
 * Receives the outcome of a cloud sign-in started by SyncFragment and updates the sync preferences
 * to match. Each outcome posts its work to the activity's UI thread and re-enables the sync toggle
 * that SyncFragment disabled before signing in. Only success turns the sync setting on, checks the
 * toggle, sets its signed-in summary and shows the book-files option.
 */
package org.zenvovel.prefs;

import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrors;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.sync.SyncBroadcasts;

class SyncCallback implements NativeCloudAuthorization.Callback {
	final PreferenceActivity activity;
	final org.zenvovel.sync.SyncSettings syncState;
	/**
	 * The sync toggle, disabled while sign-in runs.
	 */
	final BooleanPreference preference;
	/**
	 * The book-files option, made visible after a successful sign-in.
	 */
	final EnumPreference preference1;
	final SyncFragment fragment;

	SyncCallback(SyncFragment fragment, PreferenceActivity activity, org.zenvovel.sync.SyncSettings syncState, BooleanPreference preference, EnumPreference preference1) {
		this.fragment = fragment;
		this.activity = activity;
		this.syncState = syncState;
		this.preference = preference;
		this.preference1 = preference1;
	}

	@Override
	public void onCancelled(String userId) {
		// On cancel, the toggle is only re-enabled, and its checked state is left as it was.
		activity.runOnUiThread(() -> preference.setEnabled(true));
	}

	@Override
	public void onFailure(ErrorResponse error) {
		activity.runOnUiThread(() -> {
			// The error message is built from the activity context before the toast is shown.
			final String message = NetworkErrors.getErrorMessage(activity, error);
			preference.setEnabled(true);
			activity.showToastMessage(message);
		});
	}

	@Override
	public void onSuccess(String userId) {
		activity.runOnUiThread(() -> enableSync(syncState, activity, preference, userId, preference1));
	}

	private void enableSync(org.zenvovel.sync.SyncSettings syncState, PreferenceActivity activity, BooleanPreference enableSync, String userLogin, EnumPreference bookFiles) {
		// The setting is turned on before the broadcast, so the update reflects the enabled state.
		syncState.enabled.setEnabled(true);
		SyncBroadcasts.updateSyncState(activity);
		enableSync.setEnabled(true);
		enableSync.setChecked(true);
		// The summary names the signed-in user through SyncFragment.makeSummary.
		enableSync.setSummaryOn(fragment.makeSummary(userLogin));
		bookFiles.setVisible(true);
	}
}
