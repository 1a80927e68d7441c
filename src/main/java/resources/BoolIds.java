package resources;

import app.zalnemex.R;

/**
 * Screen-size flags of the book info screen (R.bool).
 */
public final class BoolIds {
	public static int tablet = R.bool.bi_tablet;
	public static int landscape = R.bool.bi_landscape;
}
