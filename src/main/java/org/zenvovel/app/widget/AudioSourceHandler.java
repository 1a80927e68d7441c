/*
 * Forwards each AudioSources message to the owning text widget, which starts reading aloud with
 * those sources through startReadAloudWith.
 */
package org.zenvovel.app.widget;

import model.AudioSources;
import model.Message;

import textwidget.MessageHandler;

final class AudioSourceHandler extends MessageHandler {
    AudioSourceHandler(final TextWidgetExt view) {
        super(view, AudioSources.class);
    }

    @Override
    protected void onMessage(final Message message, final Message.Envelope envelope) {
        ((TextWidgetExt) this.target).startReadAloudWith((AudioSources) message);
    }
}
