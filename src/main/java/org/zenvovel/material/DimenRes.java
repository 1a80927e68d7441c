/*
 * Holds dimension ids. Four are assigned in the static block, and three switch sizes are copied
 * from app.zalnemex.R.dimen when the class initializes.
 */
package org.zenvovel.material;

public abstract class DimenRes {
	public static int dimen_7f07028e;
	public static int dimen_7f070290;
	public static int dimen_7f070291;
	public static int dimen_7f070293;
	public static int switchWidth = app.zalnemex.R.dimen.switch_width;
	public static int switchHeight = app.zalnemex.R.dimen.switch_height;
	public static int switchThumbRadius = app.zalnemex.R.dimen.switch_thumb_radius;

	static {
		DimenRes.dimen_7f07028e = 2131165838;
		DimenRes.dimen_7f070290 = 2131165840;
		DimenRes.dimen_7f070291 = 2131165841;
		DimenRes.dimen_7f070293 = 2131165843;
	}
}
