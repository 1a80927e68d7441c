/*
 * Action that ignores its parameters, asks the owning plugin activity to schedule a bar update,
 * and then shows a plugin view dialog for that activity's reader view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;
import dialogs.PluginViewDialog;

class ShowPluginDialogAction extends Action {

    protected ShowPluginDialogAction(BasePluginActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) this.owner).scheduleBarUpdate(true);
        new PluginViewDialog(this.owner, ((BasePluginActivity) this.owner).getReaderView()).show();
    }
}
