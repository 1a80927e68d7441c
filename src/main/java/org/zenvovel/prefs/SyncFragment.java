/*
 * Screen for cloud sync: a toggle bound to the enabled setting and a book-files mode option that
 * is visible only while sync is on. Turning the toggle on starts a sign-in and refuses the change,
 * so a SyncCallback can check the toggle later on success. Turning it off logs out, clears the
 * setting, broadcasts the new state and hides the book-files option.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.zenvovel.common.NetworkUtils;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.sync.SyncAccount;
import org.zenvovel.sync.SyncBroadcasts;

import resources.NookScreen;
import resources.PreferenceXmls;

import sharedresources.StringIds;

public class SyncFragment extends BaseFragment {
	String makeSummary(String userLogin) {
		final Context context = getContext();
		// With no attached context, no string can be loaded, so an empty summary is returned.
		if (context == null) {
			return "";
		}
		if (userLogin == null) {
			return context.getString(NookScreen.syncNotSignedIn);
		} else {
			return context.getString(NookScreen.syncSignedInAs, userLogin);
		}
	}

	/**
	 * Change listener for the toggle; its return value decides whether the preference stores
	 * newValue.
	 */
	private boolean onSyncToggled(PreferenceActivity activity, BooleanPreference enableSync, org.zenvovel.sync.SyncSettings syncState, EnumPreference bookFiles, Preference p, Object newValue) {
		if (newValue instanceof Boolean) {
			boolean enable = (Boolean)newValue;
			// Sign-in needs a network connection; when offline, the toggle stays off and a toast
			// explains why.
			if (enable && !NetworkUtils.isConnected(getContext())) {
				activity.showToastMessage(StringIds.networkUnavailable);
				return false;
			}
			if (enable) {
				// The toggle is disabled so it can't be tapped again during sign-in; SyncCallback
				// re-enables it on every outcome.
				enableSync.setEnabled(false);
				NativeCloudAuthorization.authorize(activity, new SyncCallback(this, activity, syncState, enableSync, bookFiles));
				return false; // do not change value, wait for activation to complete
			}
			// Turning off takes effect at once: the returned true lets the toggle store false.
			NativeCloudAuthorization.logout(activity);
			syncState.enabled.setEnabled(false);
			SyncBroadcasts.updateSyncState(getContext());
			bookFiles.setVisible(false);
			return true;
		}
		// A value that is not a Boolean is refused.
		return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(PreferenceXmls.sync);
		final PreferenceGroup screen = getPreferenceScreen();
		final PreferenceActivity activity = (PreferenceActivity)getActivity();

		final org.zenvovel.sync.SyncSettings syncState = org.zenvovel.sync.SyncSettings.get(getContext());

		final BooleanPreference enableSync = (BooleanPreference) screen.findPreference("prefs:sync:enable");
		final EnumPreference bookFiles = (EnumPreference) screen.findPreference("prefs:sync:bookFiles");

		enableSync.setOption(syncState.enabled);
		// The mapper gives each sync mode's string resource id for display.
		bookFiles.bind(syncState.booksSyncMode, sync -> ((org.zenvovel.sync.SyncSettings.Mode) sync).stringResourceId);

		// The signed-in summary shows the current cloud account, or the not-signed-in text if
		// getCloudAccount returns null.
		enableSync.setSummaryOn(makeSummary(SyncAccount.getCloudAccount(getContext())));
		enableSync.setOnPreferenceChangeListener((p, newValue) -> onSyncToggled(activity, enableSync, syncState, bookFiles, p, newValue));

		// The book-files option starts visible only when the toggle is already checked.
		bookFiles.setVisible(enableSync.isChecked());
	}
}
