package org.zenvovel.book;

import android.content.Context;

import app.zalnemex.R;

/**
 * The name a highlighting style is shown under: its own name, or "Style N" for a style that has
 * none.
 */
public abstract class PositionCodec {
	public static String getDisplayName(Context context, HighlightingStyle style) {
		final String name = style.getName();
		return name != null ? name : context.getString(R.string.highlighting_style_default_name, style.styleId);
	}

	/**
	 * An empty name, or the default one, leaves the style without a name of its own.
	 */
	public static void setName(Context context, HighlightingStyle style, String name) {
		if (name == null || name.trim().isEmpty()
				|| name.equals(context.getString(R.string.highlighting_style_default_name, style.styleId))) {
			style.setName(null);
		} else {
			style.setName(name);
		}
	}
}
