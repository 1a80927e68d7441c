package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work for a widget that runs off the UI thread: doInBackground on a background thread, then
 * onPostExecute with its result on the UI thread. Tasks run one at a time, in the order they were
 * started.
 */
public abstract class BackgroundTask<W, P, R> {
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	protected final W widget;
	private volatile boolean running;

	protected BackgroundTask(W widget) {
		this.widget = widget;
	}

	public final void execute() {
		running = true;
		EXECUTOR.execute(() -> {
			final R result = doInBackground();
			MAIN.post(() -> onPostExecute(result));
		});
	}

	/**
	 * Whether the task was started and has not reached onPostExecute's end yet.
	 */
	public final boolean isRunning() {
		return running;
	}

	protected abstract R doInBackground();

	protected void onPostExecute(R result) {
		running = false;
	}
}
