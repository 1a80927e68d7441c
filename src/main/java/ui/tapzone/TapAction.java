/*
 * Lists the tap actions, each pairing a string resource id for display with the code string that
 * TapZone saves and matches when loading zones.
 */
package ui.tapzone;

import app.navpanel.StringIds;

public enum TapAction {
    none(StringIds.actionNone, "none"),

    toggleBars(StringIds.actionToggleBars, "toggleBars"),
    pageForward(StringIds.actionNextPage, "nextPage"),
    pageBack(StringIds.actionPreviousPage, "previousPage");

    public int stringResourceId;
    public String actionCode;

    TapAction(int stringResourceId, String actionCode) {
        this.stringResourceId = stringResourceId;
        this.actionCode = actionCode;
    }
}
