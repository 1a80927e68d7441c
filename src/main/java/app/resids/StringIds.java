/*
 * Holds the footer label and hint string resource ids as mutable static ints.
 */
package app.resids;

public abstract class StringIds {
    public static int footerLabelId = 2131886661;
    public static int footerHintId = 2131886662;
}
