/*
 * Sorts screens by their current width in dp, medium from 600 and large from 900, and reads the
 * side panel width in pixels.
 */
package app.actions;

import android.content.res.Configuration;
import android.content.res.Resources;

public abstract class ScreenUtils {
	public static boolean isLargeScreen(Configuration configuration) {
		return configuration.screenWidthDp >= 900;
	}

	public static boolean isMediumScreen(Configuration configuration) {
		return configuration.screenWidthDp >= 600;
	}

	public static int getSidePanelWidth(Resources resources) {
		return resources.getDimensionPixelSize(DimenRes.sidePanelWidth);
	}
}
