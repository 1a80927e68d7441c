/*
 * Schedules a chrome update when the chrome is visible and otherwise schedules fullscreen mode,
 * passing true in both cases.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.ReaderActivityBase;
import app.actions.Action;

class ToggleMenuAction extends Action {
	ToggleMenuAction(ReaderActivityBase baseActivity) {
		super(baseActivity);
	}

	@Override
	protected void run(Object... params) {
		if (owner.isChromeVisible()) {
			owner.scheduleChromeUpdate(true);
		} else {
			owner.scheduleFullScreen(true);
		}
	}
}
