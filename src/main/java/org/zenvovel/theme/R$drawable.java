/*
 * Holds one drawable resource id as a public static int that can be reassigned.
 */
package org.zenvovel.theme;

public final class R$drawable {
   public static int dialog_authentication_field_background = 2131230976;
}
