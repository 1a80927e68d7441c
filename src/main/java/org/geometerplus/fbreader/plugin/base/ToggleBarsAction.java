/*
 * Updates the bars in one of two ways: it schedules an update while any panel is visible and
 * requests one otherwise.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.actions.ReaderActivityBase;

class ToggleBarsAction extends Action
{
	/* package */ ToggleBarsAction(ReaderActivityBase activity)
	{
		super(activity);
	}

	@Override
	protected void run(Object... params)
	{
		if (owner.hasVisiblePanels())
		{
			owner.scheduleBarUpdate(true);
		}
		else
		{
			owner.requestBarUpdate(true);
		}
	}
}
