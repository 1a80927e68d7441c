/*
 * Holds two style resource ids, which are set in a static initializer when the class is first
 * used.
 */
package app.ui;

import app.zalnemex.R;

public abstract class StyleIds {
  public static int networkBookListItemHintMedium;
  public static int networkBookListItemTitleMedium;

  static {
    StyleIds.networkBookListItemHintMedium = R.style.NetworkBookListItemHint_Medium;
    StyleIds.networkBookListItemTitleMedium = R.style.NetworkBookListItemTitle_Medium;
  }
}
