/*
 * Handles BookmarkRequest messages by showing the reader activity's bookmark menu for the
 * requested bookmark. A message is dropped when the widget has no reader activity.
 */
package org.zenvovel.app.widget;

import model.BookmarkRequest;
import model.Message;

import textwidget.BaseWidget;
import textwidget.MessageHandler;

import app.actions.ReaderActivityBase;

public class ReaderCommandHandler extends MessageHandler {
    ReaderCommandHandler(final BaseWidget view) {
        super(view, BookmarkRequest.class);
    }

    @Override
    protected void onMessage(final Message message, final Message.Envelope envelope) {
        final ReaderActivityBase activity = ((TextWidgetExt) this.target).getReaderActivity();
        if (activity != null) {
            activity.showBookmarkMenu(((BookmarkRequest) message).bookmark);
        }
    }
}
