/*
 * Action that scrolls the owner's reader view forward when constructed with true, or backward with
 * false. It reports itself enabled only while the text-to-speech read state is off.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

import org.zenvovel.tts.tts.TtsBookState;

class TtsToggleAction extends Action {
    /**
     * Scroll direction fixed at construction; isEnabled does not use it.
     */
    private final boolean enabled;
    TtsToggleAction(final BasePluginActivity owner, boolean enabled) {
        super(owner);
        this.enabled = enabled;
    }
    @Override
    public boolean isEnabled() {
        return TtsBookState.getInstance(owner).readState == TtsBookState.TtsReadState.off;
    }
    @Override
    protected void run(Object... params) {
            if (enabled)
                ((BasePluginActivity) owner).getReaderView().scrollForward();
            else ((BasePluginActivity) owner).getReaderView().scrollBackward();
    }
}
