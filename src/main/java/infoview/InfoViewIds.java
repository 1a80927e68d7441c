package infoview;

import app.zalnemex.R;

/**
 * View ids of the popup shown over the page view.
 */
public abstract class InfoViewIds {
	public static final int popup = R.id.info_popup;
	public static final int hideButton = R.id.info_popup_hide;
	public static final int previousPageButton = R.id.info_popup_previous_page;
	public static final int nextPageButton = R.id.info_popup_next_page;
	public static final int primaryButton = R.id.info_popup_primary;
	public static final int secondaryButton = R.id.info_popup_secondary;
}
