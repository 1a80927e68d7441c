/*
 * Turns the highlighted region of the active page into a tap: the highlight is cleared, the view
 * is redrawn, and the region is handed to the highlighters.
 */
package app.action;

import app.actions.Action;

import app.reader.ui.ReaderView;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.text.view.HitTarget;

public class JumpBackAction extends Action {
    public JumpBackAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    public boolean canRun() {
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        // Runnable only when the active view has a highlighted region.
        return view != null && view.activeView.getHighlightedRegion() != null;
    }

    @Override
    protected void run(Object... args) {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        if (readerView != null) {
            // run reads the highlight again instead of relying on canRun. It keeps the reference
            // so the region can still be dispatched after clearHighlight.
            HitTarget highlight = readerView.activeView.getHighlightedRegion();
            if (highlight != null) {
                readerView.activeView.clearHighlight();
                readerView.invalidateView();
                readerView.dispatchTapToHighlighters(highlight);
            }
        }
    }
}
