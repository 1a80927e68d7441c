/*
 * Holds one footer layout resource id as a mutable static int.
 */
package app.resids;

public abstract class LayoutIds {
    public static int footerLayoutId = 2131492989;
}
