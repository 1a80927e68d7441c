package app.tasks;

import android.view.View;

/**
 * A background step on a page view (a move in its history, say) after which the view is drawn
 * again; subclasses that override onPostExecute call it through super.
 */
public abstract class ToggleTask extends ValueTask {
	private final View target;

	protected ToggleTask(View view) {
		this.target = view;
	}

	@Override
	protected void onPostExecute(Object result) {
		target.invalidate();
	}
}
