/*
 * Reports whether an active network exists and is connected, treating a missing connectivity
 * service as offline.
 */
package org.zenvovel.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {
	public static boolean isConnected(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo activeNetwork = mgr != null ? mgr.getActiveNetworkInfo() : null;
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
