package infoview;

import app.zalnemex.R;

/**
 * Layouts of the popup shown over the page view.
 */
public abstract class InfoViewLayouts {
	public static final int popup = R.layout.info_popup;
}
