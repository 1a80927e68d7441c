/*
 * A lazily created, process-wide object wraps one EnumSetting from ContentConfigStore.
 * ScrollingType maps each stored choice to two flags that callers test separately.
 */
package scrolling;

import android.content.Context;

import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * How a finger turns pages in the page-image reader: by tapping the page, by flicking it, or
 * both.
 */
public final class ScrollingPreferences {
	/**
	 * Each constant fixes both flags, so callers test isTapEnabled or isFlickEnabled rather than
	 * comparing constants. No constant turns both flags off.
	 */
	public enum ScrollingType {
		byTap(true, false),
		byFlick(false, true),
		byTapAndFlick(true, true);

		public final boolean isTapEnabled;
		public final boolean isFlickEnabled;

		ScrollingType(boolean tap, boolean flick) {
			isTapEnabled = tap;
			isFlickEnabled = flick;
		}
	}

	/**
	 * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ScrollingPreferences ourInstance;

	public final EnumSetting scrollingType;

	public static ScrollingPreferences getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (ScrollingPreferences.class) {
				if (ourInstance == null) {
					// The first caller's context builds the instance; later calls ignore the
					// context they pass.
					ourInstance = new ScrollingPreferences(ContentConfigStore.getInstance(context));
				}
			}
		}
		return ourInstance;
	}

	private ScrollingPreferences(ContentConfigStore store) {
		scrollingType = store.newEnumSetting("Scrolling", "Finger", ScrollingType.byTapAndFlick);
	}
}
