package launch;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Decides whether the launcher may handle its intent now. The intent opens another activity, so
 * it may run only while the launcher is in the foreground (started or resumed). When the launcher
 * is in the background, the gate keeps the work and runs it when the launcher is resumed again;
 * when it is finishing or destroyed, the work is dropped. The app has no licence or purchase
 * check of its own, so nothing else holds a launch back.
 */
public final class LaunchGate {
	private LaunchGate() {
	}

	/**
	 * Returns true when the caller should run the work now. Otherwise the gate has kept it (to run
	 * once on the next resume of the activity; a later call replaces work still kept) or dropped
	 * it, and the caller does nothing.
	 */
	public static boolean canRunNow(Activity activity, Runnable work) {
		if (activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		if (!(activity instanceof LifecycleOwner)) {
			return true;
		}
		final Lifecycle lifecycle = ((LifecycleOwner)activity).getLifecycle();
		if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return true;
		}
		final PendingWork previous = PendingWork.ourPending.remove(activity);
		if (previous != null) {
			lifecycle.removeObserver(previous);
		}
		final PendingWork pending = new PendingWork(activity, work);
		PendingWork.ourPending.put(activity, pending);
		lifecycle.addObserver(pending);
		return false;
	}

	private static final class PendingWork implements DefaultLifecycleObserver {
		static final java.util.Map<Activity, PendingWork> ourPending =
			java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Activity, PendingWork>());

		private final Activity myActivity;
		private final Runnable myWork;

		PendingWork(Activity activity, Runnable work) {
			myActivity = activity;
			myWork = work;
		}

		@Override
		public void onResume(@NonNull LifecycleOwner owner) {
			owner.getLifecycle().removeObserver(this);
			ourPending.remove(myActivity);
			if (!myActivity.isFinishing()) {
				myWork.run();
			}
		}

		@Override
		public void onDestroy(@NonNull LifecycleOwner owner) {
			owner.getLifecycle().removeObserver(this);
			ourPending.remove(myActivity);
		}
	}
}
