package app.action;

import app.actions.Action;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

public class CloseAction extends Action {
    public CloseAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    protected void run(Object... args) {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        // A secondary view is reset to the main view, or a recent link jump undone, first; only when
        // there is no view or nothing to go back to does this finish the activity and the task's
        // activities below it.
        if (readerView == null || !readerView.restorePendingJump()) {
            ((FBReaderTextActivity) this.owner).finishAffinity();
            return;
        }
        readerView.invalidateView();
    }
}
