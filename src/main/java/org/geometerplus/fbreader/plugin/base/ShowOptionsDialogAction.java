package org.geometerplus.fbreader.plugin.base;

import navpanel.ReaderAction;

class ShowOptionsDialogAction extends ReaderAction {
    protected ShowOptionsDialogAction(PluginActivity baseActivity) {
        super(baseActivity);
    }

    /**
     * Schedules a chrome update, then opens the options dialog on the reader view.
     */
    @Override
    protected void perform(Object... params) {
        ((PluginActivity) activity).scheduleChromeUpdate(true);
        new dialogs.OptionsDialog(activity, ((PluginActivity) activity).getReaderView()).show();
    }
}
