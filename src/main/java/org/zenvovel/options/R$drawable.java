/*
 * Holds one drawable resource ID as a mutable static int.
 */
package org.zenvovel.options;

public final class R$drawable {
    public static int rotation_suggestion_icon = 2131231237;
}
