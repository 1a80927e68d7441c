package reader;

import android.app.Activity;

/**
 * Runs a task on an activity's UI thread: at once when called there, otherwise posted to it.
 */
public abstract class UiRunner {
	public static void post(Activity activity, Runnable task) {
		activity.runOnUiThread(task);
	}
}
