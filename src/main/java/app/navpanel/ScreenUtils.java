/*
 * Classifies screens by configuration width: 600 dp or more counts as medium and 900 dp or more as
 * large, while the panel width comes from a dimension resource.
 */
package app.navpanel;

import android.content.res.Configuration;
import android.content.res.Resources;

import app.actions.DimenRes;

public abstract class ScreenUtils {
  public static boolean isMediumScreen(Configuration configuration) {
    return configuration.screenWidthDp >= 600;
  }

  public static boolean isLargeScreen(Configuration configuration) {
    return configuration.screenWidthDp >= 900;
  }

  public static int getPanelWidth(Resources resources) {
    // The dimension is converted to whole pixels for the current density.
    return resources.getDimensionPixelSize(DimenRes.sidePanelWidth);
  }
}
