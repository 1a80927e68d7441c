/*
 * Action that requests a bar update, then shows a reader dialog over the owning activity's reader
 * view.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

import dialogs.ReaderDialog;

class OpenDialogAction extends Action {
    protected OpenDialogAction(BasePluginActivity activity) {
        super(activity);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).scheduleBarUpdate(true);
        new ReaderDialog(owner, ((BasePluginActivity) owner).getReaderView()).show();
    }
}
