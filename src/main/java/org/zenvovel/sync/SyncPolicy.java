package org.zenvovel.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Decides whether one kind of sync data may sync now: sync must be on, and its mode must allow
 * the current connection (never: no; viaWifi: only on an unmetered connection; always: on any).
 */
abstract class SyncPolicy {
	static boolean isAllowed(Context context, SyncSettings.Mode mode) {
		if (mode == null || mode == SyncSettings.Mode.never) {
			return false;
		}
		if (!SyncSettings.get(context).enabled.isEnabled()) {
			return false;
		}
		if (mode == SyncSettings.Mode.always) {
			return true;
		}
		return isOnUnmeteredNetwork(context);
	}

	private static boolean isOnUnmeteredNetwork(Context context) {
		final ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		final Network network = manager.getActiveNetwork();
		final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
		return capabilities != null
			&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
	}
}
