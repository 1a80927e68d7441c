package util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen density of a context's display: dpi() in dots per inch (e.g. 480) and getDensity()
 * as the scale factor over 160 dpi (e.g. 3.0).
 */
public final class DisplayDensity {
	private final DisplayMetrics myMetrics;

	private DisplayDensity(DisplayMetrics metrics) {
		myMetrics = metrics;
	}

	public static DisplayDensity of(Context context) {
		return new DisplayDensity(context.getResources().getDisplayMetrics());
	}

	public int dpi() {
		return myMetrics.densityDpi;
	}

	public float getDensity() {
		return myMetrics.density;
	}
}
