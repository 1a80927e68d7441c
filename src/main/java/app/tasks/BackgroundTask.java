package app.tasks;

import android.view.View;

/**
 * A computation for a view that runs off the main thread (one task after another, as ValueTask
 * runs them); its result is handed to onResult on the main thread.
 */
public abstract class BackgroundTask {
	protected final View target;

	protected BackgroundTask(View target) {
		this.target = target;
	}

	protected abstract Object compute();

	/**
	 * Called on the main thread with the result of compute; redraws the view. Subclasses that
	 * override it call it too.
	 */
	protected void onResult(Object result) {
		target.postInvalidate();
	}

	public final void start() {
		new ValueTask() {
			@Override
			protected Object doInBackground() {
				return compute();
			}

			@Override
			protected void onPostExecute(Object result) {
				onResult(result);
			}
		}.execute();
	}
}
