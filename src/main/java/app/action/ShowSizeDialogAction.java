/*
 * Lets the user jump to a page chosen in a number dialog. The action is enabled only when the
 * view's scroller reports more than one page.
 */
package app.action;

import app.actions.Action;
import app.actions.NumberPickerDialog;

import app.fonts.PagesInfo;

import app.reader.ui.ReaderView;

import org.zenvovel.app.FBReaderTextActivity;

public class ShowSizeDialogAction extends Action {
    public ShowSizeDialogAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    public boolean isEnabled() {
        PagesInfo pagesInfo = null;
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        if (view != null) {
            pagesInfo = view.getScroller();
        }
        // A missing view or scroller disables the action. A total of 1 does too, because the test
        // is strictly greater than 1.
        return pagesInfo != null && pagesInfo.total > 1;
    }

    @Override
    protected void run(Object... args) {
        PagesInfo pagesInfo = null;
        final ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        if (view != null) {
            pagesInfo = view.getScroller();
        }
        if (pagesInfo != null && pagesInfo.total > 1) {
            // The picker starts at the current page and offers up to the page count; the picked number goes
            // straight to setPageIndex2.
            NumberPickerDialog.showNumberPicker(this.owner, new NumberPickerDialog.NumberPickedListener() {
                @Override
                public void onNumberPicked(int value) {
                    // The listener captures the view, so the page index is set on the view that
                    // existed when the dialog opened.
                    view.setPageIndex(value);
                }
            }, pagesInfo.current, pagesInfo.total);
            ((FBReaderTextActivity) this.owner).scheduleBarUpdate(true);
        }
    }
}
