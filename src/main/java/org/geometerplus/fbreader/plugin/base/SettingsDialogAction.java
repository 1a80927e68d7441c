package org.geometerplus.fbreader.plugin.base;

import dialogs.SettingsDialog;

import reader.ReaderAction;

class SettingsDialogAction extends ReaderAction {
    protected SettingsDialogAction(PluginActivity activity) {
        super(activity);
    }

    @Override
    protected void run(Object... params) {
        ((PluginActivity) activity).hidePanels(true);
        // Reader panels are hidden before the settings dialog is shown over the plugin view.
        new SettingsDialog(activity, ((PluginActivity)activity).getPluginView()).show();
    }


}
