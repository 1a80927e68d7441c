/*
 * Builds one lazily created instance per process, with double-checked locking on the volatile
 * field.
 */
package features;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * Process-wide holder of the page reader's feature toggle, stored under the "Features" group.
 */
public final class FeatureSettings {
	private static volatile FeatureSettings instance;

	private final BooleanSetting enabled;

	private FeatureSettings(Context context) {
		// The toggle is off until the user turns it on.
		enabled = ContentConfigStore.getInstance(context).newBooleanSetting("Features", "enabled", false);
	}

	public static FeatureSettings instance(Context context) {
		if (instance == null) {
			synchronized (FeatureSettings.class) {
				if (instance == null) {
					// The application context is used so the instance keeps no activity.
					instance = new FeatureSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public boolean isEnabled() {
		return enabled.isEnabled();
	}
}
