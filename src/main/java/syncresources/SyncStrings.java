package syncresources;

import app.zalnemex.R;

/**
 * Strings of the sync panel (R.string).
 */
public abstract class SyncStrings {
	public static int syncTitle = R.string.sync_title;
}
