/*
 * Two ids are set in the static block, and two are taken from app.zalnemex.R.color.
 */
package org.zenvovel.material;

public abstract class ColorRes {
	public static int color_7f06033c;
	public static int color_7f06033d;
	public static int switchForeground = app.zalnemex.R.color.switch_foreground;
	public static int switchBackground = app.zalnemex.R.color.switch_background;

	static {
		ColorRes.color_7f06033c = 2131100476;
		ColorRes.color_7f06033d = 2131100477;
	}
}
