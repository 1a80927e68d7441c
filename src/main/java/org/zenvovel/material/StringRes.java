/*
 * Holds eighteen string ids, all assigned in the static block at class initialization. The fields
 * are public and not final, so they keep whatever was last written to them.
 */
package org.zenvovel.material;

public abstract class StringRes {
	public static int string_7f120143;
	public static int string_7f120144;
	public static int string_7f120145;
	public static int string_7f120173;
	public static int string_7f12029d;
	public static int string_7f1202b7;
	public static int string_7f1202ba;
	public static int string_7f1202bd;
	public static int string_7f1202be;
	public static int string_7f1202bf;
	public static int string_7f1202c0;
	public static int string_7f1202c1;
	public static int string_7f1202c2;
	public static int string_7f1202c3;
	public static int string_7f1202c4;
	public static int string_7f1202c5;
	public static int string_7f1202c6;
	public static int string_7f1202d9;

	static {
		// Each line sets one field declared above, in the same order. A field left out of this
		// block stays 0.
		StringRes.string_7f120143 = 2131886403;
		StringRes.string_7f120144 = 2131886404;
		StringRes.string_7f120145 = 2131886405;
		StringRes.string_7f120173 = 2131886451;
		StringRes.string_7f12029d = 2131886749;
		StringRes.string_7f1202b7 = 2131886775;
		StringRes.string_7f1202ba = 2131886778;
		StringRes.string_7f1202bd = 2131886781;
		StringRes.string_7f1202be = 2131886782;
		StringRes.string_7f1202bf = 2131886783;
		StringRes.string_7f1202c0 = 2131886784;
		StringRes.string_7f1202c1 = 2131886785;
		StringRes.string_7f1202c2 = 2131886786;
		StringRes.string_7f1202c3 = 2131886787;
		StringRes.string_7f1202c4 = 2131886788;
		StringRes.string_7f1202c5 = 2131886789;
		StringRes.string_7f1202c6 = 2131886790;
		StringRes.string_7f1202d9 = 2131886809;
	}
}
