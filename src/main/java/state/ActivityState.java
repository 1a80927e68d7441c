/*
 * Finds the Activity behind a context, if any, and reports whether it is active (resumed).
 */
package state;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * The lifecycle state of the activity behind a context: active while it is resumed.
 */
public final class ActivityState {
	private final Activity activity;

	private ActivityState(Activity activity) {
		this.activity = activity;
	}

	public static ActivityState get(Context context) {
		// Unwraps ContextWrapper layers, such as a theme wrapper around an activity, until an
		// Activity or a non-wrapper is reached. The application context ends with a null activity,
		// which isActive reports as false.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return new ActivityState(context instanceof Activity ? (Activity) context : null);
	}

	public boolean isActive() {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		// With a lifecycle, active means at least RESUMED. Without one, window focus stands in,
		// which can be false for a resumed activity under a dialog.
		if (activity instanceof LifecycleOwner) {
			return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
		}
		return activity.hasWindowFocus();
	}
}
