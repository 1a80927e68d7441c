/*
 * Turns the page forward or back in response to a tap, when tapping is enabled in the tap
 * configuration.
 */
package app.action;

import app.actions.Action;

import app.config.TapConfig;

import util.PageSide;

import app.reader.ui.ReaderView;

import org.zenvovel.app.FBReaderTextActivity;

public class TapPageAction extends Action {
    private final boolean forward;

    public TapPageAction(FBReaderTextActivity activity, boolean forward) {
        super(activity);
        this.forward = forward;
    }

    @Override
    public boolean canRun() {
        // The check reads only the configuration snapshot, not the view; run does its own null
        // check on the view.
        return ((TapConfig.Snapshot) TapConfig.forContext(this.owner).option.getValue()).isTapEnabled;
    }

    @Override
    protected void run(Object... args) {
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        if (view != null) {
            view.requestPageTurn(this.forward ? PageSide.next : PageSide.previous);
        }
    }
}
