package app.update;

import app.zalnemex.R;

/**
 * View id of the reader's menu panel.
 */
public abstract class MenuPanelIds {
    public static int panel = R.id.menu_panel;
}
