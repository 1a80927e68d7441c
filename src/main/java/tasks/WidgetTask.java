package tasks;

import android.util.Log;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work for a reader widget that runs off the main thread: the tasks run one after another on one
 * background thread, and the widget is redrawn when a task is done (also when it failed).
 */
public abstract class WidgetTask {
	private static final ExecutorService ourExecutor = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "WidgetTask");
		thread.setDaemon(true);
		return thread;
	});

	protected final View widget;

	protected WidgetTask(View widget) {
		this.widget = widget;
	}

	/**
	 * The work; runs on the background thread.
	 */
	protected abstract Object runInBackground();

	public final void execute() {
		ourExecutor.execute(() -> {
			try {
				runInBackground();
			} catch (RuntimeException e) {
				Log.e("WidgetTask", "Task failed", e);
			} finally {
				widget.postInvalidate();
			}
		});
	}
}
