package app.dialogs;

import android.app.Activity;

import app.zalnemex.R;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.zenvovel.md.MonochromeDialogBuilder;

/**
 * Lets the user choose how much of the view stays visible between two scroll steps inside a
 * zoomed page (percent of the view, the same across and down). The overlap strips are shown on
 * the page while the dialog is open.
 */
public final class IntersectionDialog {
	private static final int[] PERCENTS = { 0, 5, 10, 15, 20, 25, 30 };

	private final Activity activity;
	private final PluginView view;

	public IntersectionDialog(Activity activity, PluginView view) {
		this.activity = activity;
		this.view = view;
	}

	public void show() {
		if (view == null) {
			return;
		}
		final String[] labels = new String[PERCENTS.length];
		int checked = -1;
		for (int i = 0; i < PERCENTS.length; i++) {
			labels[i] = PERCENTS[i] + "%";
			if (PERCENTS[i] == view.getIntersections().horizontal) {
				checked = i;
			}
		}
		view.setDrawIntersections(true);
		new MonochromeDialogBuilder(activity)
			.setTitle(R.string.plugin_intersection)
			.setSingleChoiceItems(labels, checked, (dialog, which) ->
				view.setIntersections(new PluginView.Intersections(PERCENTS[which], PERCENTS[which])))
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(dialog -> view.setDrawIntersections(false))
			.show();
	}
}
