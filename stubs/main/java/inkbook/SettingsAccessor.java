/*
 * Stand-in for the inkBOOK device SDK's settings accessor (inkbook.SettingsAccessor: the front
 * light's raw 0..255 brightness and warmth levels, read and written through a ContentResolver),
 * which is not published. Only the members that org.zenvovel.eink.InkBookFrontLight calls. Off an
 * inkBOOK device the light settings do not exist: every call throws UnsupportedOperationException,
 * which InkBookFrontLight logs and treats as an unreadable or rejected level.
 */
package inkbook;

import android.content.ContentResolver;

public final class SettingsAccessor {
	private SettingsAccessor() {
	}

	public static int getBrightness(ContentResolver resolver) {
		throw unavailable();
	}

	public static void setBrightness(ContentResolver resolver, int value) {
		throw unavailable();
	}

	public static int getWarmth(ContentResolver resolver) {
		throw unavailable();
	}

	public static void setWarmth(ContentResolver resolver, int value) {
		throw unavailable();
	}

	private static UnsupportedOperationException unavailable() {
		return new UnsupportedOperationException("No inkBOOK front light on this device");
	}
}
