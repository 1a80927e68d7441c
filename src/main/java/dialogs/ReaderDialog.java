package dialogs;

import android.app.Activity;

import app.zalnemex.R;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.zenvovel.md.MonochromeDialogBuilder;

import zoom.ZoomMode;

/**
 * Lets the user choose how the page-image view scales pages: free zoom, whole page, page width,
 * page height, or the page's own size.
 */
public final class ReaderDialog {
	/**
	 * The zoom modes offered, in list order, with the percent each is set with.
	 */
	private static final int[][] MODES = { { 0, 100 }, { 1, 100 }, { 2, 100 }, { 3, 100 }, { 5, 100 } };

	private final Activity activity;
	private final PluginView view;

	public ReaderDialog(Activity activity, PluginView view) {
		this.activity = activity;
		this.view = view;
	}

	public void show() {
		if (view == null) {
			return;
		}
		final int current = view.getZoomMode().mode;
		int checked = -1;
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i][0] == current) {
				checked = i;
			}
		}
		new MonochromeDialogBuilder(activity)
			.setTitle(R.string.plugin_zoom_mode)
			.setSingleChoiceItems(R.array.plugin_zoom_modes, checked, (dialog, which) -> {
				view.setZoomMode(new ZoomMode(MODES[which][0], MODES[which][1]));
				dialog.dismiss();
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
