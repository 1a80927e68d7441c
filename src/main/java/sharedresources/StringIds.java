package sharedresources;

import app.zalnemex.R;

/**
 * Strings shared by the settings screens.
 */
public abstract class StringIds {
	public static int networkUnavailable = R.string.network_unavailable;
}
