package privacy;

import android.content.Context;

import observers.SettingsObserver;
import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * The user's privacy choices. Crash reporting is off until the user turns it on.
 */
public final class PrivacySettings {
	private static volatile PrivacySettings ourInstance;

	public final Flag crashReporting;

	private PrivacySettings(Context context) {
		crashReporting = new Flag(ContentConfigStore.getInstance(context)
			.newBooleanSetting("Privacy", "crashReporting", false));
	}

	public static PrivacySettings get(Context context) {
		if (ourInstance == null) {
			synchronized (PrivacySettings.class) {
				if (ourInstance == null) {
					ourInstance = new PrivacySettings(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * A stored on/off choice; a change made through set is passed to the SettingsObserver
	 * callbacks.
	 */
	public static final class Flag {
		private final BooleanSetting mySetting;

		private Flag(BooleanSetting setting) {
			mySetting = setting;
		}

		public boolean get() {
			return mySetting.isEnabled();
		}

		public void set(boolean enabled) {
			mySetting.setEnabled(enabled);
			SettingsObserver.notifyCrashReportingChanged(enabled);
		}
	}
}
