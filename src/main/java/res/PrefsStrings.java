/*
 * Names string resource ids of the font inherit choice and of the minimum and maximum labels for
 * animation speed and chapter tick density.
 */
package res;

import app.zalnemex.R;

/**
 * Strings of the preference widgets.
 */
public abstract class PrefsStrings {
	public static int fontInherit = R.string.pref_font_inherit;
	public static int animationSpeedMinLabel = R.string.pref_animation_speed_min;
	public static int animationSpeedMaxLabel = R.string.pref_animation_speed_max;
	public static int chapterTickDensityMinLabel = R.string.pref_chapter_ticks_min;
	public static int chapterTickDensityMaxLabel = R.string.pref_chapter_ticks_max;
}
