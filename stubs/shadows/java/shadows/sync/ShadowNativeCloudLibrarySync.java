/*
 * Stand-in (Robolectric shadow) for the native method of org.zenvovel.sync.NativeCloudLibrarySync:
 * one pass of the library sync with the sync server (CloudSync.library). Book files are uploaded as
 * the books sync mode allows (never; viaWifi: on an unmetered network; always); 4 tells that more
 * upload batches wait.
 */
package shadows.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.sync.SyncSettings;

@Implements(className = "org.zenvovel.sync.NativeCloudLibrarySync")
public class ShadowNativeCloudLibrarySync {
	@Implementation
	protected static int syncNative(String clientId, String webClientId, String clientKey, LibraryClient library) {
		final boolean[] more = {false};
		final int code = CloudSync.run((context, token) -> more[0] = CloudSync.library(context, token, library, uploadAllowed(context)));
		return code == 0 && more[0] ? 4 : code;
	}

	private static boolean uploadAllowed(Context context) {
		final Object mode = SyncSettings.get(context).booksSyncMode.getEnum();
		if (mode == SyncSettings.Mode.always) {
			return true;
		}
		if (mode != SyncSettings.Mode.viaWifi) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final Network network = manager != null ? manager.getActiveNetwork() : null;
		final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
	}
}
