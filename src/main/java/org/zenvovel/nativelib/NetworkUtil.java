/*
 * Reports whether the active network can reach the internet: on API 23 and newer it checks the
 * active network's INTERNET capability, and on older releases it checks whether the active
 * NetworkInfo is connected.
 */
package org.zenvovel.nativelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.Keep;

@Keep
public abstract class NetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			final Network network = connManager.getActiveNetwork();
			final NetworkCapabilities capabilities = network != null ? connManager.getNetworkCapabilities(network) : null;
			return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
