package common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide timer for view tasks. A scheduled task runs on the main thread every period
 * milliseconds, the first time one period after it was scheduled, until it is cancelled.
 * Scheduling a task again replaces its period. While paused no task runs; on resume each task
 * runs again when its period has passed since it last ran (or was scheduled).
 */
public final class TaskScheduler {
	private static TaskScheduler ourInstance;

	public static synchronized TaskScheduler getInstance() {
		if (ourInstance == null) {
			ourInstance = new TaskScheduler();
		}
		return ourInstance;
	}

	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final Map<Runnable, Entry> myEntries = new HashMap<>();
	private boolean myPaused;

	private final class Entry implements Runnable {
		final Runnable task;
		final long period;
		long lastRun;

		Entry(Runnable task, long period) {
			this.task = task;
			this.period = period;
			this.lastRun = SystemClock.uptimeMillis();
		}

		@Override
		public void run() {
			synchronized (TaskScheduler.this) {
				if (myPaused || myEntries.get(task) != this) {
					return;
				}
				lastRun = SystemClock.uptimeMillis();
				myHandler.postDelayed(this, period);
			}
			task.run();
		}

		void post() {
			final long delay = Math.max(0, lastRun + period - SystemClock.uptimeMillis());
			myHandler.postDelayed(this, delay);
		}
	}

	private TaskScheduler() {
	}

	/**
	 * Runs the task every periodMillis milliseconds from now on. A null task is ignored.
	 */
	public synchronized void schedule(Runnable task, long periodMillis) {
		if (task == null) {
			return;
		}
		cancel(task);
		final Entry entry = new Entry(task, Math.max(1, periodMillis));
		myEntries.put(task, entry);
		if (!myPaused) {
			entry.post();
		}
	}

	/**
	 * Stops the task; it does not run again until it is scheduled again. A null or unknown task
	 * is ignored.
	 */
	public synchronized void cancel(Runnable task) {
		if (task == null) {
			return;
		}
		final Entry entry = myEntries.remove(task);
		if (entry != null) {
			myHandler.removeCallbacks(entry);
		}
	}

	/**
	 * Holds back all tasks; they stay scheduled.
	 */
	public synchronized void pause() {
		if (myPaused) {
			return;
		}
		myPaused = true;
		for (Entry entry : myEntries.values()) {
			myHandler.removeCallbacks(entry);
		}
	}

	/**
	 * Lets the scheduled tasks run again.
	 */
	public synchronized void resume() {
		if (!myPaused) {
			return;
		}
		myPaused = false;
		for (Entry entry : myEntries.values()) {
			entry.post();
		}
	}
}
