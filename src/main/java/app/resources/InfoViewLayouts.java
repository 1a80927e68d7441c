package app.resources;

import app.zalnemex.R;

/**
 * Layout of the link navigation bar (see InfoViewIds).
 */
public abstract class InfoViewLayouts {
    public static int panel = R.layout.link_toolbar;
}
