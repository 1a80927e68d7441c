package intents;

import android.content.Context;
import android.content.Intent;

import routes.AppIdentityProvider;

/**
 * Activity actions of the application. Each action string is private to the application: the
 * application id followed by ".action." and the constant's name; the activity that handles it
 * declares that action in its manifest intent filter.
 */
public enum Action {
	/** Asks what to do with a book file that changed on disk (BookModifiedActivity). */
	BOOK_MODIFIED;

	public String action(Context context) {
		return AppIdentityProvider.getInstance(context).getApplicationId() + ".action." + name();
	}

	/**
	 * An intent of this action, resolved within this application's package only.
	 */
	public Intent createIntent(Context context) {
		return AppIdentityProvider.getInstance(context).intentFor(action(context));
	}
}
