package util;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Whether the app currently draws in night mode: the app-wide night mode of AppCompat, which the
 * theme code sets when the night colour profile is chosen.
 */
public final class NightMode {
	private NightMode() {
	}

	public static boolean isNightMode() {
		return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
	}

	public static boolean isEnabled() {
		return isNightMode();
	}
}
