package org.zenvovel.md;

/**
 * A dimension resource id held as a plain int.
 */
public abstract class MdDimens {
    public static int dimenA = 2131165838;
}
