package org.geometerplus.fbreader.plugin.base;

import navpanel.ReaderActivity;
import navpanel.ReaderAction;

class ToggleMenuAction extends ReaderAction {
	ToggleMenuAction(ReaderActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	protected void perform(Object... params) {
		// Schedules a chrome update when chrome is visible, otherwise full-screen mode.
		if (activity.isChromeVisible()) {
			activity.scheduleChromeUpdate(true);
		} else {
			activity.scheduleFullScreen(true);
		}
	}
}
