/*
 * Holds one public, mutable static resource identifier that other code reads.
 */
package org.zenvovel.eink;

public abstract class EInkResources {
	public static int resourceId = 2131886486;
}
