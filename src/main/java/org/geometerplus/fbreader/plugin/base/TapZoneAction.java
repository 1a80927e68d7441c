package org.geometerplus.fbreader.plugin.base;

import navpanel.ReaderAction;
import scrolling.ScrollingPreferences;

class TapZoneAction extends ReaderAction {
	private final boolean forward;

	TapZoneAction(PluginActivity baseActivity, boolean forward) {
		super(baseActivity);
		this.forward = forward;
	}

	/**
	 * Enabled only when the current scrolling type allows tap scrolling.
	 */
	@Override
	public boolean isEnabled() {
		final ScrollingPreferences.ScrollingType config = ScrollingPreferences.getInstance(activity).scrollingType.getValue();
		return config.isTapEnabled;
	}

	@Override
	protected void perform(Object... params) {
		// The direction is fixed at construction: forward scrolls ahead, otherwise back.
		if (forward) {
			((PluginActivity) activity).getReaderView().scrollForward();
		} else {
			((PluginActivity) activity).getReaderView().scrollBackward();
		}
	}
}
