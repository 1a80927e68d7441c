package commonres;

import app.zalnemex.R;

/**
 * Content descriptions of toolbar buttons.
 */
public abstract class Descriptions {
	public static int navigationClose = R.string.pref_close;
}
