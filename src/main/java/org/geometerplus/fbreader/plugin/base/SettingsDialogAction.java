/*
 * Action that hides the owner activity's panels, then shows the settings dialog for its reader
 * view.
 */
package org.geometerplus.fbreader.plugin.base;

import dialogs.SettingsDialog;

import app.actions.Action;

class SettingsDialogAction extends Action {
    protected SettingsDialogAction(BasePluginActivity owner) {
        super(owner);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).hidePanels(true);
        new SettingsDialog(owner, ((BasePluginActivity)owner).getReaderView()).show();
    }


}
