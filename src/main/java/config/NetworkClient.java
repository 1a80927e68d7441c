package config;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * The app's network access: one per process, with the user's choice whether the app may use the
 * network at all (voices that need a connection are offered only when it may).
 */
public final class NetworkClient {
	private static volatile NetworkClient ourInstance;

	public final Settings settings;

	private NetworkClient(Context context) {
		settings = new Settings(ContentConfigStore.getInstance(context)
			.newBooleanSetting("Network", "allowNetwork", true));
	}

	public static NetworkClient getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (NetworkClient.class) {
				if (ourInstance == null) {
					ourInstance = new NetworkClient(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	public static final class Settings {
		private final BooleanSetting myAllowed;

		private Settings(BooleanSetting allowed) {
			myAllowed = allowed;
		}

		public boolean isNetworkAllowed() {
			return myAllowed.isEnabled();
		}

		public void setNetworkAllowed(boolean allowed) {
			myAllowed.setEnabled(allowed);
		}
	}
}
