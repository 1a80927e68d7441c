/*
 * Holds attribute ids. Fourteen are assigned in the static block. switchThumbRadius and
 * progressColor come from app.zalnemex.R.attr, and backgroundColor is the platform colorBackground
 * attribute. ProgressView reads attr_7f040082 for its day-mode bar colour.
 */
package org.zenvovel.material;

public abstract class ThemeAttrs {
	public static int attr_7f04002c;
	public static int attr_7f040082;
	public static int attr_7f04010f;
	public static int attr_7f040118;
	public static int attr_7f040178;
	public static int attr_7f0401ac;
	public static int attr_7f04028d;
	public static int attr_7f0403f9;
	public static int attr_7f0403fb;
	public static int attr_7f040495;
	public static int attr_7f0404eb;
	public static int attr_7f040504;
	public static int attr_7f04052b;
	public static int attr_7f040554;
	public static int switchThumbRadius = app.zalnemex.R.attr.switch_thumb_radius;
	public static int backgroundColor = android.R.attr.colorBackground;
	public static int progressColor = app.zalnemex.R.attr.progress_color;

	static {
		ThemeAttrs.attr_7f04002c = 2130968620;
		ThemeAttrs.attr_7f040082 = 2130968706;
		ThemeAttrs.attr_7f04010f = 2130968847;
		ThemeAttrs.attr_7f040118 = 2130968856;
		ThemeAttrs.attr_7f040178 = 2130968952;
		ThemeAttrs.attr_7f0401ac = 2130969004;
		ThemeAttrs.attr_7f04028d = 2130969229;
		ThemeAttrs.attr_7f0403f9 = 2130969593;
		ThemeAttrs.attr_7f0403fb = 2130969595;
		ThemeAttrs.attr_7f040495 = 2130969749;
		ThemeAttrs.attr_7f0404eb = 2130969835;
		ThemeAttrs.attr_7f040504 = 2130969860;
		ThemeAttrs.attr_7f04052b = 2130969899;
		ThemeAttrs.attr_7f040554 = 2130969940;
	}
}
