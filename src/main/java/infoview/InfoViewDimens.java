package infoview;

import app.zalnemex.R;

/**
 * Sizes of the popup shown over the page view.
 */
public abstract class InfoViewDimens {
	public static final int popupWidth = R.dimen.info_popup_width;
	public static final int popupHeight = R.dimen.info_popup_height;
	public static final int popupMargin = R.dimen.info_popup_margin;
}
