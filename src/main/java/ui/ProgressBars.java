/*
 * Resolves the accent colour from the bar's own context and sets it as both the indeterminate and
 * the progress tint.
 */
package ui;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.md.ThemeAttrs;

/** Tints progress bars with the theme's accent colour. */
public final class ProgressBars {
	private ProgressBars() {
	}

	public static void tint(ProgressBar bar) {
		final ColorStateList color = ColorStateList.valueOf(
				MdThemeUtils.resolveColorAttr(bar.getContext(), ThemeAttrs.accentColor));
		bar.setIndeterminateTintList(color);
		bar.setProgressTintList(color);
	}
}
