package storage;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * Settings of the app's storage.
 */
public final class StorageOptions {
	private StorageOptions() {
	}

	/**
	 * Whether the first-run setup of the library storage has been done (false until it is).
	 */
	public static BooleanSetting initialized(Context context) {
		return ContentConfigStore.getInstance(context)
			.newBooleanSetting("Storage", "initialized", false);
	}
}
