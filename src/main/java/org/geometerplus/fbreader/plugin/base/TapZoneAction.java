/*
 * Turns the page forward or backward, with the direction fixed at construction. The action is
 * enabled while the tap configuration snapshot has taps enabled.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import app.config.TapConfig;

class TapZoneAction extends Action {
	private final boolean forward;

	TapZoneAction(BasePluginActivity baseActivity, boolean forward) {
		super(baseActivity);
		this.forward = forward;
	}

	@Override
	public boolean isEnabled() {
		// The option value is read fresh on each check, so a change in tap settings takes effect
		// without rebuilding the action.
		final TapConfig.Snapshot config = (TapConfig.Snapshot) TapConfig.forContext(owner).option.getValue();
		return config.isTapEnabled;
	}

	@Override
	protected void run(Object... params) {
		if (forward) {
			((BasePluginActivity) owner).getReaderView().scrollForward();
		} else {
			((BasePluginActivity) owner).getReaderView().scrollBackward();
		}
	}
}
