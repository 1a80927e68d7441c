/*
 * Holds string resource ids for a settings interface: titles and summaries for ask, locked and
 * system modes, a mode title, language, interface and open-links titles, on and off status labels
 * and a back label. The fields are public static and not final, so code can reassign any of them
 * at runtime. The named fields read the generated R class of the app package, and the lettered
 * fields hold literal id values instead.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdStringIds {
    public static int stringIdA = 2131886403;
    public static int stringIdB = 2131886404;
    public static int stringIdC = 2131886405;
    public static int stringIdD = 2131886451;
    public static int stringIdE = 2131886749;
    public static int stringIdF = 2131886775;
    public static int stringIdG = 2131886778;
    public static int stringIdH = 2131886781;
    public static int stringIdI = 2131886782;
    public static int stringIdJ = 2131886783;
    public static int stringIdK = 2131886784;
    public static int stringIdL = 2131886785;
    public static int stringIdM = 2131886786;
    public static int stringIdN = 2131886787;
    public static int stringIdO = 2131886788;
    public static int stringIdP = 2131886789;
    public static int stringIdQ = 2131886790;
    public static int stringIdR = 2131886807;
    public static int interfaceTitle = R.string.interface_title;
    public static int languageTitle = R.string.language_title;
    public static int modeAskSummary = R.string.mode_ask_summary;
    public static int modeAskTitle = R.string.mode_ask_title;
    public static int modeLockedSummary = R.string.mode_locked_summary;
    public static int modeLockedTitle = R.string.mode_locked_title;
    public static int modeSystemSummary = R.string.mode_system_summary;
    public static int modeSystemTitle = R.string.mode_system_title;
    public static int modeTitle = R.string.mode_title;
    public static int openLinksTitle = R.string.open_links_title;
    public static int statusOff = R.string.status_off;
    public static int statusOn = R.string.status_on;
    public static int back = R.string.pref_back;
}
