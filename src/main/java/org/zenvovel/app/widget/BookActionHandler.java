/*
 * Handles BookAction messages by asking the widget's BookReaderController to open the book carried
 * in the message payload, with no bookmark and no callback. A message is dropped when the widget
 * is not hosted in an FBReaderTextActivity.
 */
package org.zenvovel.app.widget;

import model.BookAction;
import model.Message;

import actions.Handler;

import textwidget.BaseWidget;

import org.zenvovel.app.FBReaderTextActivity;

public class BookActionHandler extends Handler {
    public BookActionHandler(final BaseWidget view) {
        super(view, BookAction.class);
    }

    @Override
    protected void onMessage(final Message message, final Message.Envelope envelope) {
        final FBReaderTextActivity activity = ((TextWidgetExt) this.target).getReaderActivity();
        if (activity == null) {
            return;
        }
        ((TextWidgetExt) this.target).widgetActions.openBook(activity, ((BookAction) message).payload.book, null, null);
    }
}
