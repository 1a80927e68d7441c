package settings;

import android.content.Context;

/**
 * Options of the reader's window: the toolbar, the system bars and the display cutout, when the
 * screen is kept on, and the hardware-button backlight. One instance serves the process.
 */
public final class SettingsStore {
	/**
	 * When the screen is kept on while reading: never, always, while the battery is above a level,
	 * or for a fixed time after the last page turn.
	 */
	public enum ToolbarMode {
		never(app.zalnemex.R.string.keep_screen_on_never),
		always(app.zalnemex.R.string.keep_screen_on_always),
		battery_above_25_percent(app.zalnemex.R.string.keep_screen_on_battery_25),
		battery_above_50_percent(app.zalnemex.R.string.keep_screen_on_battery_50),
		two_minutes(app.zalnemex.R.string.keep_screen_on_two_minutes),
		five_minutes(app.zalnemex.R.string.keep_screen_on_five_minutes);

		public final int stringResourceId;

		ToolbarMode(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	/**
	 * When the status bar is shown over the reader.
	 */
	public enum BarMode {
		alwaysShow,
		showIfScreenHasNotchOnTop,
		alwaysHide
	}

	private static volatile SettingsStore ourInstance;

	public final BooleanSetting keepToolbarVisible;
	public final BooleanSetting transparentStatusBar;
	public final BooleanSetting ignoreDisplayCutout;
	public final BooleanSetting lowProfileMode;
	public final BooleanSetting showNavigationBar;
	public final BooleanSetting buttonBrightnessOption;
	public final EnumSetting keepScreenOn;
	public final EnumSetting statusBar;

	public static SettingsStore get(Context context) {
		if (ourInstance == null) {
			synchronized (SettingsStore.class) {
				if (ourInstance == null) {
					ourInstance = new SettingsStore(ContentConfigStore.getInstance(context));
				}
			}
		}
		return ourInstance;
	}

	public static SettingsStore getInstance(Context context) {
		return get(context);
	}

	private SettingsStore(ContentConfigStore store) {
		keepToolbarVisible = store.newBooleanSetting("LookNFeel", "KeepToolbarVisible", false);
		transparentStatusBar = store.newBooleanSetting("LookNFeel", "TransparentStatusBar", true);
		ignoreDisplayCutout = store.newBooleanSetting("LookNFeel", "IgnoreDisplayCutout", false);
		lowProfileMode = store.newBooleanSetting("LookNFeel", "LowProfileMode", false);
		showNavigationBar = store.newBooleanSetting("LookNFeel", "ShowNavigationBar", false);
		buttonBrightnessOption = store.newBooleanSetting("LookNFeel", "DisableButtonLights", false);
		keepScreenOn = store.newEnumSetting("LookNFeel", "KeepScreenOn", ToolbarMode.battery_above_50_percent);
		statusBar = store.newEnumSetting("LookNFeel", "StatusBarMode", BarMode.showIfScreenHasNotchOnTop);
	}

	public BarMode statusBarMode() {
		return (BarMode) statusBar.getEnum();
	}
}
