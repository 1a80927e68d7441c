package ui;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * What the device offers for input: the soft keyboard is opened by itself on a search field only
 * when no hardware keyboard is there to type with.
 */
public final class DeviceConfig {
	private static final DeviceConfig instance = new DeviceConfig();

	private DeviceConfig() {
	}

	public static DeviceConfig getInstance() {
		return instance;
	}

	public boolean isKeyboardAutoShown() {
		final Configuration config = Resources.getSystem().getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_NOKEYS
				|| config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}
}
