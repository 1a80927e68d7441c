/*
 * Moves the highlight on the active page in a search direction, and scrolls instead when no target
 * lies that way. The static method works with any reader view, and run applies it to the
 * activity's view.
 */
package app.action;

import app.actions.Action;

import util.SearchDirection;

import app.reader.ui.ReaderView;

import app.textposition.ElementPosition;
import app.textposition.ImagePosition;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.text.view.HitTarget;
import org.zenvovel.text.view.TextPageView;

public class MoveDirectionAction extends Action {
    private final SearchDirection direction;

    public MoveDirectionAction(FBReaderTextActivity activity, SearchDirection direction) {
        super(activity);
        this.direction = direction;
    }

    /**
     * Only image and element positions count as targets. With no target, left-to-right and down
     * start a forward scroll, while right-to-left and up start a backward one; any other direction
     * scrolls nothing. The view is invalidated in every case.
     */
    public static void moveByDirection(ReaderView view, SearchDirection direction) {
        TextPageView page = view.activeView;
        HitTarget h = page.findRegionNear(direction, HitTarget.forTypes(ImagePosition.class, ElementPosition.class));
        if (h != null) {
            page.setHighlightFromElement(h);
        } else {
            switch (direction) {
                case leftToRight:
                    page.startScroll(true, 0, 0);
                    break;
                case rightToLeft:
                    page.startScroll(false, 0, 0);
                    break;
                case down:
                    // For example, down with no target calls startScroll(true, 2, 1).
                    page.startScroll(true, 2, 1);
                    break;
                case up:
                    page.startScroll(false, 2, 1);
                    break;
            }
        }
        view.invalidateView();
    }

    @Override
    protected void run(Object... args) {
        TextWidgetExt readerView = ((FBReaderTextActivity) this.owner).getReaderView();
        if (readerView != null) {
            moveByDirection(readerView, this.direction);
        }
    }
}
