package org.geometerplus.fbreader.plugin.base;

import reader.ReaderAction;

import org.zenvovel.tts.tts.TtsController;

class TtsToggleAction extends ReaderAction {
    private final boolean enabled;
    TtsToggleAction(final PluginActivity activity, boolean enabled) {
        super(activity);
        this.enabled = enabled;
    }
    @Override
    public boolean isEnabled() {
        // The action is available only while speech output is off.
        return TtsController.instance(activity).state == TtsController.State.off;
    }
    @Override
    protected void run(Object... params) {
            // The flag picks the direction: true scrolls forward, false scrolls backward.
            if (enabled)
                ((PluginActivity) activity).getPluginView().scrollForward();
            else ((PluginActivity) activity).getPluginView().scrollBackward();
    }
}
