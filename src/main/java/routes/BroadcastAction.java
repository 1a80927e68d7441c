package routes;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The application's own broadcasts. Each action string is private to the application: it is the
 * application id followed by ".action." and the constant's name, e.g.
 * "app.zalnemex.action.CONFIG_OPTION_CHANGE".
 */
public enum BroadcastAction {
	/** A config value was written or deleted (extras group, name, value). */
	CONFIG_OPTION_CHANGE,
	/** Sync has brought a changed position or book. */
	SYNC_UPDATED,
	/** The sync state has changed. */
	SYNC_STATUS,
	/** A book of the library was added, changed or removed. */
	LIBRARY_BOOK,
	/** The state of the library build (scan) has changed. */
	LIBRARY_BUILD,
	/** Read-aloud status update from the service. */
	READ_ALOUD_ON_UPDATE,
	/** A book was opened in the reader. */
	READ_ALOUD_ON_BOOK_OPEN;

	public String getAction(Context context) {
		return AppIdentityProvider.getInstance(context).getApplicationId() + ".action." + name();
	}

	/**
	 * An intent of this action, addressed to this application's package only.
	 */
	public Intent newIntent(Context context) {
		return AppIdentityProvider.getInstance(context).intentFor(getAction(context));
	}

	public IntentFilter intentFilter(Context context) {
		return new IntentFilter(getAction(context));
	}
}
