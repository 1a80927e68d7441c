/*
 * Holds ten style resource ids as public static ints that any code can reassign. The class has no
 * logic and is abstract, so it cannot be instantiated directly.
 */
package org.zenvovel.theme;

public abstract class ThemeStyleIds {
   public static int themeStyle1 = 2131886624;
   public static int themeStyle2 = 2131886625;
   public static int themeStyle3 = 2131886626;
   public static int themeStyle4 = 2131886627;
   public static int themeStyle5 = 2131886628;
   public static int themeStyle6 = 2131886629;
   public static int themeStyle7 = 2131886630;
   public static int themeStyle8 = 2131886631;
   public static int themeStyle9 = 2131886634;
   public static int themeStyle10 = 2131886635;
}
