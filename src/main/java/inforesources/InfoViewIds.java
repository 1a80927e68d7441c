package inforesources;

import app.zalnemex.R;

/**
 * View id of the info overlay (InfoViewHelper).
 */
public abstract class InfoViewIds {
    public static int infoViewId = R.id.info_view;
}
