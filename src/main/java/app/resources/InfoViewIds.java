package app.resources;

import app.zalnemex.R;

/**
 * View ids of the link navigation bar that a PDF or DjVu page view shows after following a link.
 */
public abstract class InfoViewIds {
    public static int panel = R.id.link_toolbar;
    public static int backButton = R.id.link_toolbar_back;
    public static int forwardButton = R.id.link_toolbar_forward;
    public static int closeButton = R.id.link_toolbar_close;
    public static int gotoButton = R.id.link_toolbar_goto;
}
