package strings;

import app.zalnemex.R;

/**
 * Common strings of the settings screens.
 */
public abstract class CommonStrings {
	public static int close = R.string.pref_close;
}
