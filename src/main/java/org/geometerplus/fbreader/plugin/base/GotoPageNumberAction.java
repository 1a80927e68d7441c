/*
 * Lets the user jump to a page chosen in a number picker, offered only when the reader view
 * reports more than one page.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.actions.NumberPickerDialog;
import app.fonts.PagesInfo;

/* package */ class GotoPageNumberAction extends Action
{
	GotoPageNumberAction(BasePluginActivity activity)
	{
		super(activity);
	}

	@Override
	public boolean canRun()
	{
		PluginView view = ((BasePluginActivity) owner).getReaderView();
		PagesInfo pageInfo = view != null ? view.getScroller() : null;

		// Runnable only with a view whose page info has a total above one; run checks again
		// because the view can change between calls.
		return pageInfo != null && pageInfo.total > 1;
	}

	@Override
	protected void run(Object... params)
	{
		final PluginView view = ((BasePluginActivity) owner).getReaderView();
		final PagesInfo pages = view != null ? view.getScroller() : null;

		if (pages == null || pages.total <= 1)
		{
			return;
		}

		NumberPickerDialog.showNumberPicker(owner, new NumberPickerDialog.NumberPickedListener() {
			@Override
			public void onNumberPicked(int value) {
				// One is subtracted before the jump: picking 5 goes to page index 4.
				view.goToPage(value - 1, false);
			}
		}, pages.current, pages.total);

		((BasePluginActivity) owner).scheduleBarUpdate(true);
	}
}
