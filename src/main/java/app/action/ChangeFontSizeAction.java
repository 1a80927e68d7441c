/*
 * Adds a fixed delta, which may be negative, to the base font size setting of the reader view and
 * forces a redraw.
 */
package app.action;

import app.actions.Action;

import settings.ClampedIntSetting;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

public class ChangeFontSizeAction extends Action {
    private final int delta;

    public ChangeFontSizeAction(FBReaderTextActivity activity, int delta) {
        super(activity);
        this.delta = delta;
    }

    @Override
    protected void run(Object... args) {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        if (readerView != null) {
            ClampedIntSetting fontSize = readerView.getBaseStyleOptions().fontSize;
            // For example, a size of 18 with a delta of -2 calls setInt with 16. Page caches are
            // then cleared before the page views and the view are invalidated.
            fontSize.setInt(fontSize.getInt() + this.delta);
            readerView.clearPageCaches();
            readerView.invalidatePageViews();
            readerView.invalidateView();
        }
    }
}
