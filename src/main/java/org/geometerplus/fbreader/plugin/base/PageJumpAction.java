/*
 * Lets the user jump to a page picked in a number picker. The action is enabled, and runs, only
 * when the reader view reports more than one page.
 */
package org.geometerplus.fbreader.plugin.base;

import app.fonts.PagesInfo;
import app.actions.NumberPickerDialog;
import app.actions.Action;

class PageJumpAction extends Action {
	PageJumpAction(BasePluginActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	public boolean isEnabled() {
		final PluginView view = ((BasePluginActivity) owner).getReaderView();
		final PagesInfo info = view != null ? view.getScroller() : null;
		return info != null && info.total > 1;
	}

	@Override
	protected void run(Object... params) {
		final PluginView view = ((BasePluginActivity) owner).getReaderView();
		final PagesInfo info = view != null ? view.getScroller() : null;
		if (info == null || info.total <= 1) {
			return;
		}
		// The chrome update is scheduled right after the dialog is shown, not after a number is
		// picked.
		NumberPickerDialog.showNumberPicker(
				owner,
				new NumberPickerDialog.NumberPickedListener() {
					@Override
					public void onNumberPicked(int pageIndex) {
						// The picked number is shifted down by one before goToPage, so picking 5
						// goes to page index 4.
						view.goToPage(pageIndex - 1, false);
					}
				},
				info.current,
				info.total);
		((BasePluginActivity) owner).scheduleChromeUpdate(true);
	}
}
