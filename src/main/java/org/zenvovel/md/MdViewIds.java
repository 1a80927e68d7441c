/*
 * Holds view and tag ids. alphaTagId and listenerTagId key the per-view tags that MdTintHelper
 * reads and writes. The named ids refer to a fragment container, a toolbar and settings panel
 * views. All are public static ints that are not final.
 */
package org.zenvovel.md;

import app.zalnemex.R;

public abstract class MdViewIds {
    public static int viewIdA = 2131296652;
    public static int viewIdB = 2131296653;
    public static int viewIdC = 2131296654;
    public static int viewIdD = 2131296655;
    public static int viewIdE = 2131296656;
    public static int viewIdF = 2131296657;
    public static int viewIdG = 2131296658;
    public static int viewIdH = 2131296898;
    public static int viewIdI = 2131296981;
    public static int viewIdJ = 2131296982;
    public static int viewIdK = 2131296983;
    public static int viewIdL = 2131296990;
    /**
     * A tag stored under this key changes tinting only when it is a Float, which MdTintHelper
     * multiplies into the alpha.
     */
    public static int alphaTagId = 2131297018;
    public static int listenerTagId = 2131297019;
    public static int viewIdO = 2131297058;
    public static int viewIdP = 2131297307;
    public static int fragmentContainer = R.id.fragment_container;
    public static int toolbar = R.id.toolbar;
    public static int detailsScreen = R.id.settings_details_screen;
    public static int sidePanelEdge = R.id.settings_side_panel_edge;
}
