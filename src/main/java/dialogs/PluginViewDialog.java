/*
 * Shows a single-choice list of crop percentages, marks the entry matching the current page's
 * margins, and on a choice stores equal margins, then resets and recalculates the view's pages.
 */
package dialogs;

import android.app.Activity;

import app.zalnemex.R;

import layout.PageLayout;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.zenvovel.md.MonochromeDialogBuilder;

/**
 * Lets the user crop the white margins of the pages of a page-image book: the same share is cut
 * from every side of every page.
 */
public final class PluginViewDialog {
	/**
	 * The offered crop shares, in percent, in list order.
	 */
	private static final int[] PERCENTS = { 0, 3, 5, 8, 10, 15 };

	private final Activity activity;
	private final PluginView view;

	public PluginViewDialog(Activity activity, PluginView view) {
		this.activity = activity;
		this.view = view;
	}

	public void show() {
		if (view == null) {
			return;
		}
		// Only the current page's layout decides which entry starts checked.
		final PageLayout layout = view.getPageCacheModel().layouts.getLayout(view.getCurPageNo());
		final String[] labels = new String[PERCENTS.length];
		// Stays -1, so nothing is checked, unless all four margins equal one listed value; margins
		// of 5, 5, 5, 3 check nothing.
		int checked = -1;
		for (int i = 0; i < PERCENTS.length; i++) {
			labels[i] = PERCENTS[i] + "%";
			if (PERCENTS[i] == layout.cropLeft && PERCENTS[i] == layout.cropTop
					&& PERCENTS[i] == layout.cropRight && PERCENTS[i] == layout.cropBottom) {
				checked = i;
			}
		}
		new MonochromeDialogBuilder(activity)
			.setTitle(R.string.plugin_crop)
			.setSingleChoiceItems(labels, checked, (dialog, which) -> {
				final int p = PERCENTS[which];
				// Choosing 8% stores a layout of 8 on every side; cached pages are reset before
				// the pages are recalculated.
				view.getPageCacheModel().layouts.setLayout(new PageLayout(p, p, p, p));
				view.resetAfterCacheClear();
				view.recalcPages();
				dialog.dismiss();
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
