package settings;

import android.content.Context;

/**
 * How the text pages are coloured: whether the colour profile's blending applies to images
 * (profileEnabled), the day or night mode, and whether light pages are shown inverted.
 */
public final class DisplayPreferences {
	public enum Mode {
		day, night
	}

	private static volatile DisplayPreferences ourInstance;

	public final BooleanSetting profileEnabled;
	public final EnumSetting mode;
	public final BooleanSetting invertColors;

	private DisplayPreferences(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		profileEnabled = store.newBooleanSetting("Display", "ProfileEnabled", true);
		mode = store.newEnumSetting("Display", "Mode", Mode.day);
		invertColors = store.newBooleanSetting("Display", "InvertColors", false);
	}

	public static DisplayPreferences instanceFor(Context context) {
		if (ourInstance == null) {
			synchronized (DisplayPreferences.class) {
				if (ourInstance == null) {
					ourInstance = new DisplayPreferences(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}
}
