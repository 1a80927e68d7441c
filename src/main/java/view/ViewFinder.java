package view;

import android.view.View;
import android.widget.TextView;

/**
 * Sets texts on views found by id under a root view.
 */
public final class ViewFinder {
	private ViewFinder() {
	}

	/** Does nothing when the root holds no TextView of that id. */
	public static void setTextById(View root, int id, CharSequence text) {
		final View view = root.findViewById(id);
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}
}
