package prefs;

import android.content.Context;

import org.zenvovel.theme.ThemeManager;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * Reader settings read by the text view: whether the dark theme is in use and whether taps are
 * resolved through the tap zones (long taps and holds then act on the zones too).
 */
public final class SettingsStore {
	private static volatile SettingsStore ourInstance;

	private final Context context;
	public final BooleanSetting tapZonesEnabled;

	private SettingsStore(Context context) {
		this.context = context;
		tapZonesEnabled = ContentConfigStore.getInstance(context).newBooleanSetting("Scrolling", "TapZonesEnabled", true);
	}

	public static SettingsStore get(Context context) {
		if (ourInstance == null) {
			synchronized (SettingsStore.class) {
				if (ourInstance == null) {
					ourInstance = new SettingsStore(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	public boolean isDarkTheme() {
		return ThemeManager.isNightMode(context);
	}

	public boolean isTapZonesEnabled() {
		return tapZonesEnabled.isEnabled();
	}
}
