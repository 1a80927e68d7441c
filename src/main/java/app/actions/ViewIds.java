package app.actions;

/**
 * Raw view identifiers. The fields are not final, so anything that assigns them changes every
 * lookup.
 */
public abstract class ViewIds {
    public static int viewIdA = 2131296817;
    public static int viewIdUpperA = 2131297169;
    public static int viewIdA0 = 2131297198;
    public static int viewIdB = 2131296897;
    public static int viewIdUpperB = 2131297170;
    public static int viewIdB0 = 2131297204;
    /**
     * SnackbarHelper and ProgressBarTinter use viewIdE as the message bar host and viewIdC as the
     * progress bar.
     */
    public static int viewIdC = 2131296898;
    public static int viewIdUpperC = 2131297171;
    public static int viewIdC0 = 2131297205;
    public static int viewIdD = 2131296899;
    public static int viewIdUpperD = 2131297172;
    public static int viewIdD0 = 2131297206;
    public static int viewIdE = 2131296901;
    public static int viewIdUpperE = 2131297173;
    public static int viewIdE0 = 2131297207;
    public static int viewIdF = 2131296991;
    public static int viewIdUpperF = 2131297174;
    public static int viewIdG = 2131297062;
    public static int viewIdUpperG = 2131297175;
    public static int viewIdH = 2131297150;
    public static int viewIdUpperH = 2131297176;
    public static int viewIdI = 2131297151;
    public static int viewIdUpperI = 2131297177;
    public static int viewIdJ = 2131297152;
    public static int viewIdUpperJ = 2131297178;
    public static int viewIdK = 2131297153;
    public static int viewIdUpperK = 2131297179;
    public static int viewIdL = 2131297154;
    public static int viewIdUpperL = 2131297180;
    public static int viewIdM = 2131297155;
    public static int viewIdUpperM = 2131297181;
    public static int viewIdN = 2131297156;
    public static int viewIdUpperN = 2131297182;
    public static int viewIdO = 2131297157;
    public static int viewIdUpperO = 2131297183;
    public static int viewIdP = 2131297158;
    public static int viewIdUpperP = 2131297184;
    public static int viewIdQ = 2131297159;
    public static int viewIdUpperQ = 2131297185;
    public static int viewIdR = 2131297160;
    public static int viewIdUpperR = 2131297186;
    public static int viewIdS = 2131297161;
    public static int viewIdUpperS = 2131297187;
    public static int viewIdT = 2131297162;
    public static int viewIdUpperT = 2131297190;
    public static int viewIdU = 2131297163;
    public static int viewIdUpperU = 2131297191;
    public static int viewIdV = 2131297164;
    public static int viewIdUpperV = 2131297192;
    public static int viewIdW = 2131297165;
    public static int viewIdUpperW = 2131297193;
    public static int viewIdX = 2131297166;
    public static int viewIdUpperX = 2131297194;
    public static int viewIdY = 2131297167;
    public static int viewIdUpperY = 2131297195;
    public static int viewIdZ = 2131297168;
    public static int viewIdUpperZ = 2131297197;
}
