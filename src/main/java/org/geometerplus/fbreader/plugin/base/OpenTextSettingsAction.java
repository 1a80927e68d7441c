package org.geometerplus.fbreader.plugin.base;

import navpanel.ReaderAction;

final class OpenTextSettingsAction extends ReaderAction {
	OpenTextSettingsAction(PluginActivity baseActivity) {
		super(baseActivity);
	}

	/**
	 * Delegates to the "preferences" action with the argument "textSettings".
	 */
	@Override
	protected void perform(Object... params) {
		((PluginActivity) activity).actions.run("preferences", "textSettings");
	}
}
