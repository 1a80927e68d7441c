/*
 * Schedules a chrome update and then shows the options dialog for the current reader view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

class ShowOptionsDialogAction extends Action {
    protected ShowOptionsDialogAction(BasePluginActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).scheduleChromeUpdate(true);
        new dialogs.OptionsDialog(owner, ((BasePluginActivity) owner).getReaderView()).show();
    }
}
