/*
 * Holds two layout ids, assigned in the static block.
 */
package org.zenvovel.material;

public abstract class LayoutRes {
	public static int layout_7f0c0047;
	public static int layout_7f0c00a2;

	static {
		LayoutRes.layout_7f0c0047 = 2131492935;
		LayoutRes.layout_7f0c00a2 = 2131493026;
	}
}
