/*
 * Action that finishes the owning plugin activity together with the activities below it that share
 * its affinity.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

class FinishAppAction extends Action {
    protected FinishAppAction(BasePluginActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).finishAffinity();
    }
}
