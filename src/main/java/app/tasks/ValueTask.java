package app.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A computation that runs off the main thread and hands its value to onPostExecute on the main
 * thread. Tasks run one after another on one background thread.
 */
public abstract class ValueTask {
	private static final ExecutorService ourExecutor = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "ValueTask");
		thread.setDaemon(true);
		return thread;
	});
	private static final Handler ourMainHandler = new Handler(Looper.getMainLooper());

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	/**
	 * A task whose background part throws is logged and gets no onPostExecute.
	 */
	public final void execute() {
		ourExecutor.execute(() -> {
			final Object result;
			try {
				result = doInBackground();
			} catch (RuntimeException e) {
				Log.e("ValueTask", "Task failed", e);
				return;
			}
			ourMainHandler.post(() -> onPostExecute(result));
		});
	}
}
