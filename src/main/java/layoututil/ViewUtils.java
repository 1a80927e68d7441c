package layoututil;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View helpers of the book info screen.
 */
public final class ViewUtils {
	private ViewUtils() {
	}

	/** Runs the action once, after the view's next layout pass. */
	public static void runAfterLayout(final View view, final Runnable action) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				action.run();
			}
		});
		view.requestLayout();
	}
}
