/*
 * Schedules a chrome update and then shows the panel dialog for the current reader view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

class ShowPanelAction extends Action {
    protected ShowPanelAction(BasePluginActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).scheduleChromeUpdate(true);
        new dialogs.PanelDialog(owner, ((BasePluginActivity) owner).getReaderView()).show();
    }
}
