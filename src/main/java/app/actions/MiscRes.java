/*
 * Holds one fixed literal resource id.
 */
package app.actions;

public abstract class MiscRes {
    public static int themeRes = 2131034122;
}
