package util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels and its density, as the context's resources report them.
 */
public final class ScreenMetrics {
	private final DisplayMetrics myMetrics;

	public ScreenMetrics(Context context) {
		myMetrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * Dots per inch, the mean of the horizontal and vertical values.
	 */
	public int dpi() {
		return Math.round((myMetrics.xdpi + myMetrics.ydpi) / 2);
	}

	public int widthPixels() {
		return myMetrics.widthPixels;
	}

	public int heightPixels() {
		return myMetrics.heightPixels;
	}
}
