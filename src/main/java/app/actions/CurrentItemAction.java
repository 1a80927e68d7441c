/*
 * Opens the table of contents at the reader's current text position, and is enabled only while the
 * reader view can report that position.
 */
package app.actions;

import toc.TextModel;

import org.zenvovel.widget.PageView;

class CurrentItemAction extends Action {
    CurrentItemAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    public boolean isEnabled() {
        PageView readerView = this.owner.getReaderView();
        TextModel textPosition = readerView != null ? readerView.getTextPosition() : null;
        return textPosition != null;
    }

    @Override
    protected void run(Object... args) {
        // The position is fetched again instead of relying on isEnabled, so a view that has lost
        // its position makes run a silent no-op.
        PageView readerView = this.owner.getReaderView();
        TextModel textPosition = readerView != null ? readerView.getTextPosition() : null;
        if (textPosition == null) {
            return;
        }
        this.owner.openTableOfContents(textPosition);
    }
}
