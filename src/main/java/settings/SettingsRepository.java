package settings;

import android.content.Context;

/**
 * Settings of the page-image (PDF, DjVu) reader view: whether a vertical swipe along the screen
 * edge adjusts the light, how strongly bookmark highlights are coloured (percent), and whether
 * the wallpaper of the colour profile is drawn around the pages.
 */
public final class SettingsRepository {
	private static volatile SettingsRepository ourInstance;

	public final BooleanSetting lightAdjustment;
	public final ClampedIntSetting highlightIntensity;
	public final BooleanSetting useWallpaper;

	public static SettingsRepository getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (SettingsRepository.class) {
				if (ourInstance == null) {
					ourInstance = new SettingsRepository(ContentConfigStore.getInstance(context));
				}
			}
		}
		return ourInstance;
	}

	public static SettingsRepository instance(Context context) {
		return getInstance(context);
	}

	private SettingsRepository(ContentConfigStore store) {
		lightAdjustment = store.newBooleanSetting("Plugin", "LightAdjustment", true);
		highlightIntensity = store.newClampedIntSetting("Plugin", "HighlightIntensity", 0, 100, 50);
		useWallpaper = store.newBooleanSetting("Plugin", "UseWallpaper", true);
	}
}
