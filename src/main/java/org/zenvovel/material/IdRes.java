/*
 * Holds sixteen int ids, all assigned in the static block at class initialization. The fields are
 * public and not final, so any code can overwrite them.
 */
package org.zenvovel.material;

public abstract class IdRes {
	public static int id_7f090191;
	public static int id_7f090192;
	public static int id_7f090193;
	public static int id_7f090194;
	public static int id_7f090195;
	public static int id_7f090196;
	public static int id_7f090197;
	public static int id_7f090287;
	public static int id_7f0902da;
	public static int id_7f0902db;
	public static int id_7f0902dc;
	public static int id_7f0902e3;
	public static int id_7f0902ff;
	public static int id_7f090300;
	public static int id_7f090327;
	public static int id_7f090420;

	static {
		// Keep each declared field matched by an assignment here; one left out stays 0.
		IdRes.id_7f090191 = 2131296657;
		IdRes.id_7f090192 = 2131296658;
		IdRes.id_7f090193 = 2131296659;
		IdRes.id_7f090194 = 2131296660;
		IdRes.id_7f090195 = 2131296661;
		IdRes.id_7f090196 = 2131296662;
		IdRes.id_7f090197 = 2131296663;
		IdRes.id_7f090287 = 2131296903;
		IdRes.id_7f0902da = 2131296986;
		IdRes.id_7f0902db = 2131296987;
		IdRes.id_7f0902dc = 2131296988;
		IdRes.id_7f0902e3 = 2131296995;
		IdRes.id_7f0902ff = 2131297023;
		IdRes.id_7f090300 = 2131297024;
		IdRes.id_7f090327 = 2131297063;
		IdRes.id_7f090420 = 2131297312;
	}
}
