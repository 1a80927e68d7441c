/*
 * Action bound to one fixed zoom value: it can run only when the reader view says it can zoom to
 * that value, and running it zooms there.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

class ScaleAction extends Action {
    private final float value;

    ScaleAction(BasePluginActivity activity, float value) {
        super(activity);
        this.value = value;
    }

    @Override
    public boolean canRun() {
        return ((BasePluginActivity) owner).getReaderView().canZoom(value);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).getReaderView().zoomAt(value);
    }
}
