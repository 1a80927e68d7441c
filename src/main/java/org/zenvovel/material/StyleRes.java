/*
 * Holds twenty style ids, all assigned in the static block at class initialization. The
 * declarations are not sorted by name, so look fields up by name rather than by position.
 */
package org.zenvovel.material;

public abstract class StyleRes {
	public static int style_7f13014f;
	public static int style_7f130151;
	public static int style_7f130152;
	public static int style_7f130165;
	public static int style_7f130167;
	public static int style_7f130168;
	public static int style_7f130169;
	public static int style_7f13016b;
	public static int style_7f130155;
	public static int style_7f130157;
	public static int style_7f130158;
	public static int style_7f130159;
	public static int style_7f13015b;
	public static int style_7f13015c;
	public static int style_7f13015d;
	public static int style_7f13016c;
	public static int style_7f130171;
	public static int style_7f130177;
	public static int style_7f13018e;
	public static int style_7f13018f;

	static {
		// Assignments follow the declaration order exactly. Any field missing from this block
		// would read as 0.
		StyleRes.style_7f13014f = 2131951951;
		StyleRes.style_7f130151 = 2131951953;
		StyleRes.style_7f130152 = 2131951954;
		StyleRes.style_7f130165 = 2131951973;
		StyleRes.style_7f130167 = 2131951975;
		StyleRes.style_7f130168 = 2131951976;
		StyleRes.style_7f130169 = 2131951977;
		StyleRes.style_7f13016b = 2131951979;
		StyleRes.style_7f130155 = 2131951957;
		StyleRes.style_7f130157 = 2131951959;
		StyleRes.style_7f130158 = 2131951960;
		StyleRes.style_7f130159 = 2131951961;
		StyleRes.style_7f13015b = 2131951963;
		StyleRes.style_7f13015c = 2131951964;
		StyleRes.style_7f13015d = 2131951965;
		StyleRes.style_7f13016c = 2131951980;
		StyleRes.style_7f130171 = 2131951985;
		StyleRes.style_7f130177 = 2131951991;
		StyleRes.style_7f13018e = 2131952014;
		StyleRes.style_7f13018f = 2131952015;
	}
}
