/*
 * Holds one resource id as a public static int that can be reassigned.
 */
package org.zenvovel.theme;

public abstract class ThemeResourceIds {
   public static int themeResourceId = 2131034120;
}
