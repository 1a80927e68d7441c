package reader;

import android.app.Activity;

import app.actions.SnackbarHelper;
import app.zalnemex.R;

import messagebar.MessageBar;

/**
 * Offers to take back a jump: a message bar with an Undo button that runs the given step.
 */
public final class UndoHelper {
	private UndoHelper() {
	}

	public static void showUndo(Activity activity, Runnable undo) {
		final MessageBar bar = SnackbarHelper.createSnackbar(activity);
		bar.setText(activity.getString(R.string.plugin_page_changed));
		bar.setDuration(5000);
		bar.setAction(R.string.plugin_undo, undo);
		SnackbarHelper.applyStyle(activity, bar);
	}
}
