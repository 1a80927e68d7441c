package utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import app.orientation.OrientationManager;
import app.reader.display.ReaderDisplaySettings;

/**
 * Window-level device settings of an activity.
 */
public abstract class DeviceUtils {
	/**
	 * Sets the window's screen brightness: 0.0 to 1.0, or a negative value (-1) for the system's
	 * own brightness. Does nothing when the value is already set or the activity has no window.
	 */
	public static void setScreenBrightness(Activity activity, float brightness) {
		final Window window = activity.getWindow();
		if (window == null) {
			return;
		}
		final WindowManager.LayoutParams attributes = window.getAttributes();
		final float value = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(1.0f, brightness);
		if (attributes.screenBrightness == value) {
			return;
		}
		attributes.screenBrightness = value;
		window.setAttributes(attributes);
	}

	/**
	 * The window's screen brightness, 0.0 to 1.0; null when the activity has no window or the
	 * window follows the system's own brightness.
	 */
	public static Float readBrightness(Activity activity) {
		final Window window = activity.getWindow();
		if (window == null) {
			return null;
		}
		final float value = window.getAttributes().screenBrightness;
		return value < 0 ? null : Float.valueOf(value);
	}

	/**
	 * Applies the stored screen options to the activity's window: the orientation, and the
	 * system's own brightness when the reader may not adjust it.
	 */
	public static void applyScreenSettings(Activity activity) {
		OrientationManager.getInstance(activity).applyStoredOrientation(activity);
		if (!ReaderDisplaySettings.instanceFor(activity).allowBrightnessAdjustment.isEnabled()) {
			setScreenBrightness(activity, -1);
		}
	}
}
