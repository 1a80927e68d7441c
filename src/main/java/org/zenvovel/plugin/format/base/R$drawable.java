/*
 * Holds integer resource identifiers for four drawables as public static fields that other code
 * reads.
 */
package org.zenvovel.plugin.format.base;

public final class R$drawable {
   public static int hide_thumbs = 2131231001;
   public static int show_thumbs = 2131231242;
   public static int way_horiz = 2131231257;
   public static int way_vert = 2131231258;
}
