package org.zenvovel.prefs;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.zenvovel.common.NetworkChecker;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.sync.SyncAccountInfo;
import org.zenvovel.sync.SyncServiceUtil;

import resources.NookScreen;
import resources.PreferenceXmls;

import sharedresources.StringIds;

public class SyncFragment extends BaseFragment {
	/**
	 * Returns an empty string when the fragment has no context, so SyncCallback can still call it
	 * after detachment. A null login gives the not-signed-in text.
	 */
	String makeSummary(String userLogin) {
		final Context context = u();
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
	 * Returns true only when sync is being switched off. Every enable path returns false, leaving
	 * the option unchanged until SyncCallback reports success. Non-Boolean values are rejected.
	 */
	private boolean onSyncToggled(PreferenceActivity activity, BooleanPreference enableSync, org.zenvovel.sync.SyncOptions syncState, EnumPreference bookFiles, Preference p, Object newValue) {
		if (newValue instanceof Boolean) {
			boolean enable = (Boolean)newValue;
			// The network check guards only enabling; signing out is never blocked by it.
			if (enable && !NetworkChecker.isAvailable(u())) {
				activity.showToastMessage(StringIds.networkUnavailable);
				return false;
			}
			if (enable) {
				enableSync.n0(false);
				NativeCloudAuthorization.signIn(activity, new SyncCallback(this, activity, syncState, enableSync, bookFiles));
				return false; // do not change value, wait for activation to complete
			}
			NativeCloudAuthorization.signOut(activity);
			// The option is written before SyncServiceUtil.update so the update runs against the
			// disabled state.
			syncState.enabled.setValue(false);
			SyncServiceUtil.update(u());
			bookFiles.F0(false);
			return true;
		}
		return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		P1(PreferenceXmls.sync);
		final PreferenceGroup screen = U1();
		final PreferenceActivity activity = (PreferenceActivity)o();

		final org.zenvovel.sync.SyncOptions syncState = org.zenvovel.sync.SyncOptions.get(u());

		final BooleanPreference enableSync = (BooleanPreference) screen.O0("prefs:sync:enable");
		final EnumPreference bookFiles = (EnumPreference) screen.O0("prefs:sync:bookFiles");

		enableSync.setOption(syncState.enabled);
		bookFiles.setOption(syncState.bookFiles, sync -> sync.stringResourceId);

		enableSync.Q0(makeSummary(SyncAccountInfo.getUserName(u())));
		enableSync.w0((p, newValue) -> onSyncToggled(activity, enableSync, syncState, bookFiles, p, newValue));

		// bookFiles starts out following the current toggle value, the same as later updates from
		// the toggle and from SyncCallback.
		bookFiles.F0(enableSync.M0());
	}
}
