/*
 * Schedules a bar update, then opens a page-way dialog bound to the current reader view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.dialogs.PageWayDialog;

/* package */ class ShowPageWayDialogAction extends Action
{
	protected ShowPageWayDialogAction(BasePluginActivity activity)
	{
		super(activity);
	}

	@Override
	protected void run(Object... params)
	{
		((BasePluginActivity) owner).scheduleBarUpdate(true);
		PageWayDialog dialog = new PageWayDialog(owner, ((BasePluginActivity) owner).getReaderView());
		dialog.show();
	}
}
