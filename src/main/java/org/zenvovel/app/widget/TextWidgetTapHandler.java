/*
 * Fits the generic TapHandler to the text widget. It decides when taps count, selects a word or
 * highlights an image on tap, and maps tap zones to reader actions. On release it ends a selection
 * or removes a bookmark highlight. Taps are handled only while the activity state is active and
 * touch is enabled. Pause and resume map to detach and attach: attach creates an e-ink animation
 * handle, and detach runs it once before dropping it.
 */
package org.zenvovel.app.widget;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;

import app.actions.DialogHelper;
import imageview.ImageTapSettings;
import app.reader.ui.BookPageRange;
import tap.TapHandler;
import ui.tapzone.TapZoneConfig;
import app.textposition.ImagePosition;
import app.textposition.RangePosition;
import app.textposition.WordPosition;
import org.zenvovel.text.view.Highlight;

import org.zenvovel.eink.EInkVendors;
import org.zenvovel.text.view.SelectionInfo;
import org.zenvovel.text.view.HitTarget;
import org.zenvovel.widget.PageView;

import state.ActivityState;

class TextWidgetTapHandler extends TapHandler {

    TextWidgetTapHandler(TextWidgetExt widget) {
        super(widget);
    }

    /**
     * Read from settings on every call, so a changed setting applies to the next tap.
     */
    private ImageTapSettings.Action getImageTapMode() {
        return (ImageTapSettings.Action) ImageTapSettings.get(getWidget().getContext()).action.getEnum();
    }
    private boolean isTapEnabled() {
        return ActivityState.get(getWidget().getContext()).isActive();
    }
    @Override
    protected void onPause() {
        onDetach();
    }
    @Override
    protected void onResume() {
        onAttach();
    }
    /**
     * Created lazily on attach and cleared on detach. Detach copies it to a local first, so the
     * field is already null when the handle runs.
     */
    private EInkVendors.AnimationHandle einkRefresher;
    @Override
    protected void onAttach() {
        super.onAttach();
        if (einkRefresher == null)
            einkRefresher = EInkVendors.createAnimationHandle(getWidget());
    }
    @Override
    protected void onDetach() {
        final EInkVendors.AnimationHandle which = einkRefresher;
        this.einkRefresher = null;
        if (which != null)
            which.runOnce();
        super.onDetach();
    }

    @Override public TextWidgetExt getWidget() {
        return (TextWidgetExt) super.getWidget();
    }
    @Override
    protected boolean isEnabled() {
        return isTapEnabled() && isTouchEnabled();
    }
    @Override
    protected boolean isPageTurnAllowed() {
        // No page turns while the widget is busy or in horizontal scroll mode. Otherwise a tap
        // count of two or more allows the turn before the base rule is consulted.
        if (getWidget().isBusy()
        || getWidget().isHorizontalScrollMode()) {
            return false;
        }
        if (getTapCount() >= 2)
            return true;
        return super.isPageTurnAllowed();
    }
    @Override
    protected boolean handleTap(Point tapPosition) {
        // While animating, the tap is consumed and does nothing.
        if (getWidget().isAnimating())
            return true;
        getWidget().cancelManualMovement();
        final HitTarget hit = getWidget().getWordAt(tapPosition);
        if (hit != null) {
            final RangePosition position = hit.range;
            // A word hit selects the word at the point. An image hit sets a highlight, but only
            // when the image tap mode is not none. Both give long-press haptic feedback and
            // repaint. Any other hit, or no hit, returns false.
            if (position instanceof WordPosition) {
                getWidget().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                getWidget().selectWordAtPoint(tapPosition);
                getWidget().invalidateView();
                return true;
            } else if (position instanceof ImagePosition
                    && getImageTapMode() != ImageTapSettings.Action.none) {
                getWidget().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                getWidget().activeView.setHighlightFromElement(hit);
                getWidget().invalidateView();
                return true;
            }
        }
        return false;
    }
    @Override
    protected boolean onDoubleTap(Point tapPosition) {
        return super.onDoubleTap(tapPosition);
    }
    @Override
    protected boolean onLongTapImage(Point tapPosition) {
        if (super.onLongTapImage(tapPosition))
            return true;
        // After the base handler declines, only an image highlighted earlier by handleTap is acted
        // on, and only in openImageView mode, by dispatching it to the highlighters.
        final HitTarget hit = getWidget().activeView.getHighlightedRegion();
        if (hit == null || !(hit.range instanceof ImagePosition))
            return false;
        if (getImageTapMode() == ImageTapSettings.Action.openImageView)
            return getWidget().dispatchTapToHighlighters(hit);
        return false;
    }

    @Override
    protected boolean isSupported() {
        return DialogHelper.showDialogForView(getWidget());
    }
    @Override
    protected boolean shouldSkipTap() {
        return !isTapEnabled() || !isTouchEnabled();
    }
    @Override
    protected boolean onExternalAction(Point tapPosition) {
        if (super.onExternalAction(tapPosition))
            return true;
        // The tap zone action is resolved only when taps are not being skipped; otherwise the tap
        // is left unhandled here.
        if (shouldSkipTap())
            return false;

        // The tap point is turned into an action code through the tap zone configuration for this
        // widget.
        final String action = TapZoneConfig
                .getInstance(getWidget().getContext())
                .getActionCode(new PointF(tapPosition), getWidget());
        // With a pending cursor, toggleBars is swallowed but reported as handled, so the bars stay
        // as they are.
        if (getWidget().hasPendingCursor()
        && "toggleBars".equals(action)) {
            return true;
        }
        return getWidget().getReaderOptions().run(action);
    }

    @Override
    public PageView asWidget() {
        return getWidget();
    }

    @Override
    protected boolean onTapRelease(Point tapPosition) {
        // A release is refused when the activity state is inactive, and consumed without effect
        // while animating.
        if (!isTapEnabled())
            return false;
        if (getWidget().isAnimating())
            return true;
        final SelectionInfo info = getWidget().getSelectionInfo();
        if (info != null) {
            // A release inside any selection rectangle ends selection mode and returns
            // immediately.
            for (final Rect rect: info.rects) {
                if (rect.contains(tapPosition.x, tapPosition.y)) {
                    getWidget().endSelectionMode();
                    return true;
                }
            }
        }
        final Highlight he = getWidget().activeView.findHighlightAtPoint(tapPosition.x, tapPosition.y);
        // Releasing on a BookPageRange highlight removes its bookmark. The release counts as
        // handled whether or not anything was hit.
        if (he instanceof BookPageRange) {
            getWidget().removeBookmark(((BookPageRange) he).book);
        }
        return true;
    }
}
