/*
 * Holds a mutable static style resource id that any code may reassign.
 */
package org.zenvovel.eink;

@SuppressWarnings("SpellCheckingInspection")
public abstract class ThemeResources {
	public static int themeStyle = 2131886486;
}
