/*
 * Offered only while a reader view exists and is not already reading aloud. Running it only
 * updates the bars.
 */
package app.action;

import app.actions.Action;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

public class ToggleReadingAloudAction extends Action {
    public ToggleReadingAloudAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    public boolean canRun() {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        return (readerView == null || readerView.getMode() == TextWidgetExt.Mode.readingAloud) ? false : true;
    }

    @Override
    protected void run(Object... args) {
        // With visible panels the bar update is scheduled, and otherwise it is requested. Both
        // calls pass true, and the reader mode itself is not changed here.
        if (((FBReaderTextActivity) this.owner).hasVisiblePanels()) {
            ((FBReaderTextActivity) this.owner).scheduleBarUpdate(true);
        } else {
            ((FBReaderTextActivity) this.owner).requestBarUpdate(true);
        }
    }
}
