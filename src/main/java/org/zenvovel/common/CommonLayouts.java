/*
 * Holds one mutable static int layout resource identifier for shared use.
 */
package org.zenvovel.common;

public abstract class CommonLayouts {
	public static int layout = 2131493098;
}
