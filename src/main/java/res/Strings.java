package res;

import app.zalnemex.R;

/**
 * String resource ids of the library screens.
 */
public final class Strings {
	/** Generic text shown when a download fails without a description. */
	public static int downloadError = R.string.download_error;
}
