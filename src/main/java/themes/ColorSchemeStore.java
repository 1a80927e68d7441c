package themes;

import android.content.Context;

import device.DeviceModel;
import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * The interface theme ("Options"/"InterfaceTheme", whose changes ActivityThemeUpdater follows) and
 * whether the day/night colour profile follows the system's night mode.
 */
public final class ColorSchemeStore {
	private static volatile ColorSchemeStore ourInstance;

	public final EnumSetting themeOption;
	public final BooleanSetting autoOption;

	private ColorSchemeStore(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		final boolean eink = DeviceModel.current().screenType() != DeviceModel.ScreenType.LCD;
		themeOption = store.newEnumSetting("Options", "InterfaceTheme", eink ? ThemeMode.eink : ThemeMode.blue);
		autoOption = store.newBooleanSetting("Options", "FollowSystemNightMode", !eink);
	}

	public static ColorSchemeStore instanceFor(Context context) {
		if (ourInstance == null) {
			synchronized (ColorSchemeStore.class) {
				if (ourInstance == null) {
					ourInstance = new ColorSchemeStore(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * The interface themes; the two e-ink ones are light (eink) and dark (darkEink) and are switched
	 * with the colour profile.
	 */
	public enum ThemeMode {
		classic(false),
		blue(false),
		darkBlue(false),
		eink(true),
		darkEink(true);

		private final boolean myEink;

		ThemeMode(boolean eink) {
			myEink = eink;
		}

		public boolean isEink() {
			return myEink;
		}
	}
}
