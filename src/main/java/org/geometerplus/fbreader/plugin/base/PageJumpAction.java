package org.geometerplus.fbreader.plugin.base;

import app.frontlight.PageInfo;
import app.navpanel.NumberPickerDialog;
import navpanel.ReaderAction;

class PageJumpAction extends ReaderAction {
	PageJumpAction(PluginActivity baseActivity) {
		super(baseActivity);
	}

	/**
	 * Enabled only when the document has more than one page.
	 */
	@Override
	public boolean isEnabled() {
		final PluginView view = ((PluginActivity) activity).getReaderView();
		final PageInfo info = view != null ? view.createAnimator() : null;
		return info != null && info.count > 1;
	}

	@Override
	protected void perform(Object... params) {
		final PluginView view = ((PluginActivity) activity).getReaderView();
		final PageInfo info = view != null ? view.createAnimator() : null;
		// Checked again, since the view or page count may change after isEnabled.
		if (info == null || info.count <= 1) {
			return;
		}
		NumberPickerDialog.show(
				activity,
				new NumberPickerDialog.ValueListener() {
					@Override
					public void onValueSelected(int pageIndex) {
						// The picker is 1-based and gotoPage is 0-based, so choosing 1 opens index
						// 0.
						view.gotoPage(pageIndex - 1, false);
					}
				},
				info.current,
				info.count);
		((PluginActivity) activity).scheduleChromeUpdate(true);
	}
}
