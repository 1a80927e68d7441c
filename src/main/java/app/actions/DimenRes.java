package app.actions;

/**
 * Raw dimension resource identifiers; changing a value changes the resource every use reads.
 */
public abstract class DimenRes {
    public static int dimenA = 2131166065;
    public static int dimenB = 2131166066;
    public static int dimenC = 2131166067;
    public static int dimenD = 2131166068;
    public static int dimenE = 2131166069;
    public static int dimenF = 2131166070;
    public static int dimenG = 2131166071;
    public static int dimenH = 2131166072;
    public static int dimenI = 2131166073;
    public static int dimenJ = 2131166074;
    public static int dimenK = 2131166075;
    public static int dimenL = 2131166076;
}
