/*
 * Opens the text settings screen by running the registered preferences action with the
 * textSettings argument.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

final class OpenTextSettingsAction extends Action {
	OpenTextSettingsAction(BasePluginActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	protected void run(Object... params) {
		((BasePluginActivity) owner).actionRegistry.run("preferences", "textSettings");
	}
}
