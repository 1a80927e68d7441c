/*
 * Holds the animation name string ids as fields copied from the generated R class when this class
 * first loads.
 */
package app.frontlight;

import app.zalnemex.R;

/**
 * String resource ids of the page-turn animation names (org.zenvovel.widget.AnimationType).
 */
public final class StringRes {
	public static int animation_none = R.string.animation_none;
	public static int animation_curl = R.string.animation_curl;
	public static int animation_slide = R.string.animation_slide;
	public static int animation_slide_old_style = R.string.animation_slide_old_style;
	public static int animation_shift = R.string.animation_shift;
	public static int animation_wave = R.string.animation_wave;
	public static int animation_reverse_wave = R.string.animation_reverse_wave;

	/**
	 * No instances; only the static fields are used.
	 */
	private StringRes() {
	}
}
