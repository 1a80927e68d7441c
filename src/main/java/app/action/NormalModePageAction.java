/*
 * Turns the page forward or back, but only while the reader view is in normal mode.
 */
package app.action;

import app.actions.Action;

import util.PageSide;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

public class NormalModePageAction extends Action {
    private final boolean forward;

    public NormalModePageAction(FBReaderTextActivity activity, boolean forward) {
        super(activity);
        this.forward = forward;
    }

    @Override
    public boolean canRun() {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        return readerView != null && readerView.getMode() == TextWidgetExt.Mode.normal;
    }

    @Override
    protected void run(Object... args) {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        // The mode is checked again here as in canRun, so a call made in any other mode does
        // nothing. A forward value of true requests the next page, and false requests the previous
        // one.
        if (readerView != null && readerView.getMode() == TextWidgetExt.Mode.normal) {
            readerView.requestPageTurn(this.forward ? PageSide.next : PageSide.previous);
        }
    }
}
