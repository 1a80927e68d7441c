package cloud;

import android.util.Log;

/**
 * Where a cloud operation reports that the user cancelled its sign-in. The operation's own
 * callback is not told, so the cancel is logged here with the operation that saw it.
 */
public final class Cancellations {
	private static final String TAG = "FBReader.Cloud";

	private Cancellations() {
	}

	public static void reportCancelled(Object source, String message) {
		Log.i(TAG, "cancelled by the user: " + source.getClass().getName()
			+ (message != null && !message.isEmpty() ? " (" + message + ")" : ""));
	}
}
