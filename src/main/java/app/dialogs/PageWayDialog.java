package app.dialogs;

import android.app.Activity;

import app.zalnemex.R;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.zenvovel.md.MonochromeDialogBuilder;

/**
 * Lets the user choose the order in which scroll steps walk through a zoomed page: along the rows
 * first, or down the columns first.
 */
public final class PageWayDialog {
	private final Activity activity;
	private final PluginView view;

	public PageWayDialog(Activity activity, PluginView view) {
		this.activity = activity;
		this.view = view;
	}

	public void show() {
		if (view == null) {
			return;
		}
		new MonochromeDialogBuilder(activity)
			.setTitle(R.string.plugin_page_way)
			.setSingleChoiceItems(R.array.plugin_page_ways, view.isHorizontalFirst() ? 0 : 1, (dialog, which) -> {
				view.setHorizontalFirst(which == 0);
				dialog.dismiss();
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
