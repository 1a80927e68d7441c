/*
 * Schedules a bar update, then shows an intersection dialog bound to the current reader view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.dialogs.IntersectionDialog;

/* package */ class ShowIntersectionDialogAction extends Action
{
	protected ShowIntersectionDialogAction(BasePluginActivity activity)
	{
		super(activity);
	}

	@Override
	protected void run(Object... params)
	{
		((BasePluginActivity) owner).scheduleBarUpdate(true);
		IntersectionDialog dialog = new IntersectionDialog(owner, ((BasePluginActivity) owner).getReaderView());
		dialog.show();
	}
}
