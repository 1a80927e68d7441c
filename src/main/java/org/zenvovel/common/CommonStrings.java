/*
 * Holds three mutable static int string resource identifiers for shared use.
 */
package org.zenvovel.common;

public abstract class CommonStrings {
	public static int first = 2131887440;
	public static int second = 2131887441;
	public static int third = 2131887442;
}
