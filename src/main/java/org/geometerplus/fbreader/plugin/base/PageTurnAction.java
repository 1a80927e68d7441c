/*
 * Turns the reader one page forward or back, depending on a flag fixed at construction, and is
 * enabled only while tapping is enabled in the tap settings.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.config.TapConfig;

class PageTurnAction extends Action
{
	/**
	 * True scrolls forward, false scrolls backward.
	 */
	private final boolean forward;

	/* package */ PageTurnAction(BasePluginActivity activity, boolean forward)
	{
		super(activity);
		this.forward = forward;
	}

	@Override
	public boolean canRun()
	{
		TapConfig.Snapshot settings =
			(TapConfig.Snapshot) TapConfig.forContext(owner).option.getValue();
		return settings.isTapEnabled;
	}

	@Override
	protected void run(Object... params)
	{
		if (forward)
		{
			((BasePluginActivity) owner).getReaderView().scrollForward();
		}
		else
		{
			((BasePluginActivity) owner).getReaderView().scrollBackward();
		}
	}
}
