package panels;

import android.app.Activity;
import android.view.View;

import app.actions.ViewIds;
import ui.TransitionHelper;
import util.ViewFinder;

/**
 * Shows and hides the bottom panel of the reader that holds a text reader view (the area under
 * the page with the navigation controls). All three calls accept a null view.
 */
public final class LibraryViewActions {
	private LibraryViewActions() {
	}

	private static View panelOf(View readerView) {
		if (readerView == null) {
			return null;
		}
		final Activity activity = ViewFinder.findActivity(readerView);
		return activity != null ? activity.findViewById(ViewIds.bottomArea) : null;
	}

	public static boolean isShown(View readerView) {
		final View panel = panelOf(readerView);
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the panel, sliding it out when animate is true.
	 */
	public static void setShown(View readerView, boolean animate) {
		final View panel = panelOf(readerView);
		if (panel == null || panel.getVisibility() != View.VISIBLE) {
			return;
		}
		if (animate) {
			TransitionHelper.animateOut(panel, true, null);
		} else {
			panel.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the panel, sliding it in when animate is true.
	 */
	public static void open(View readerView, boolean animate) {
		final View panel = panelOf(readerView);
		if (panel == null || panel.getVisibility() == View.VISIBLE) {
			return;
		}
		panel.bringToFront();
		if (animate) {
			TransitionHelper.animateIn(panel, true, null);
		} else {
			panel.setVisibility(View.VISIBLE);
		}
	}
}
