package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The app's view of the network: whether the device is online now.
 */
public final class NetworkClient {
	private static volatile NetworkClient ourInstance;

	public final Connection connection;

	private NetworkClient(Context context) {
		connection = new Connection(context);
	}

	public static NetworkClient get(Context context) {
		if (ourInstance == null) {
			synchronized (NetworkClient.class) {
				if (ourInstance == null) {
					ourInstance = new NetworkClient(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * The active network connection of the device.
	 */
	public static final class Connection {
		private final Context context;

		Connection(Context context) {
			this.context = context;
		}

		public boolean isOnline() {
			final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) {
				return false;
			}
			try {
				final NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
				return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			} catch (SecurityException e) {
				// Without ACCESS_NETWORK_STATE the state cannot be read.
				return false;
			}
		}
	}
}
