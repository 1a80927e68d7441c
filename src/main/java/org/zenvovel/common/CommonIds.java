/*
 * Holds four mutable static int resource identifiers under one non-instantiable class.
 */
package org.zenvovel.common;

public abstract class CommonIds {
	public static int first = 2131296628;
	public static int second = 2131297093;
	public static int third = 2131297141;
	public static int fourth = 2131297142;
}
