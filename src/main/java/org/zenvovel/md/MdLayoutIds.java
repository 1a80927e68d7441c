package org.zenvovel.md;

/**
 * Layout resource ids held as plain ints.
 */
public abstract class MdLayoutIds {
    public static int layoutIdA = 2131492931;
    public static int layoutIdB = 2131493022;
}
