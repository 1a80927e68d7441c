package inforesources;

import app.zalnemex.R;

/**
 * Layout of the info overlay (InfoViewHelper).
 */
public abstract class InfoViewLayouts {
    public static int infoViewLayout = R.layout.info_view;
}
