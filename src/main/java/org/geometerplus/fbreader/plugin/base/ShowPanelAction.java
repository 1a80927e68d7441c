package org.geometerplus.fbreader.plugin.base;

import navpanel.ReaderAction;

class ShowPanelAction extends ReaderAction {
    protected ShowPanelAction(PluginActivity baseActivity) {
        super(baseActivity);
    }

    /**
     * Schedules a chrome update, then opens the panel dialog on the reader view.
     */
    @Override
    protected void perform(Object... params) {
        ((PluginActivity) activity).scheduleChromeUpdate(true);
        new dialogs.PanelDialog(activity, ((PluginActivity) activity).getReaderView()).show();
    }
}
