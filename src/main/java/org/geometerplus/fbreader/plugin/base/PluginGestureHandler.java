/*
 * Interprets touch gestures on the plugin page view. Long presses select words or grab selection
 * handles, vertical drags at the screen edges adjust light, and other drags turn pages or pan a
 * zoomed page; pinches change the zoom, and single taps follow links, open bookmark menus or run
 * the configured tap-zone action. A TouchState field records what a press turned into: onPressAt
 * sets it, scrollAt picks it once movement passes the touch slop, and onTapAt or cancelGesture
 * finish it as stopped. startPoint, zoomOrigin, focusPoint and initialScale carry press and pinch
 * data between these callbacks. An e-ink one-shot action is held from the start of a pan or pinch
 * until it ends.
 */
package org.geometerplus.fbreader.plugin.base;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import org.zenvovel.book.Bookmark;
import org.zenvovel.common.UrlHelper;
import org.zenvovel.eink.EinkDevice;

import paging.PageTurningSettings;
import org.zenvovel.widget.AnimationType;
import app.gesture.TouchHandler;
import androidx.core.graphics.Insets;
import entity.ExternalLink;
import entity.InternalLink;
import entity.Link;


import render.pages.PageBase;
import scrolling.ScrollingPreferences;
import settings.SettingsRepository;
import ui.tapzone.TapZoneConfig;
import zoom.ZoomMode;

public class PluginGestureHandler extends TouchHandler {

    /**
     * One-shot action from EinkDevice.frontLightFor, held while a zoom pan or pinch is in
     * progress; ensureEInkUpdater and releaseEInkUpdater pair around it.
     */
    private EinkDevice.OneShotAction eInkUpdater;
    /**
     * Set when onPressAt grabbed a selection handle; it makes isLongPressZone accept the press
     * without checking links.
     */
    private boolean selectionStarted;
    /**
     * Position of the current press. scrollAt returns false until onPressAt has set it, and all
     * drag distances are measured from it.
     */
    private Point startPoint;

    /**
     * In stopped, scrollAt matches no case, so moves do nothing until a press starts in none
     * again.
     */
    private enum TouchState {
        none, selection, lightAdjustment, pageTurning, zoomSliding, stopped
    }

    private TouchState state;

    /**
     * Scale, page fixed point and pinch focus captured in onScaleBegin; onScale derives each new
     * fixed point from them. zoomOrigin also anchors panning in zoomSliding.
     */
    private float initialScale;
    private final PointF zoomOrigin = new PointF();
    private final PointF focusPoint = new PointF();

    PluginGestureHandler(PluginView view) {
        super(view);
        state = TouchState.none;
    }

    @Override
    public PluginView getView() {
        return (PluginView) super.getView();
    }

    @Override
    protected boolean cancelGesture() {
        // Bumping the counter drops any tap that onSingleTapAt queued for a page still in layout,
        // because handleDelayedTap compares it.
        ++getView().updateCounter;
        if (state == TouchState.lightAdjustment) {
            getView().refreshEInkScreen();
        }
        // A finished selection hides the chrome again only if something is actually selected.
        if (state == TouchState.selection) {
            if (!getView().getPageCacheModel().textSelection.isEmpty()) {
                getView().enterFullscreen();
            }
            getView().postInvalidate();
        }
        releaseEInkUpdater();
        state = TouchState.stopped;
        return true;
    }

    @Override
    protected boolean canHandleTap() { return false; }

    @Override
    protected boolean hasPressAction() {
        // A press action exists only when page animation is on and the input is a stylus;
        // isInteractionBlocked is the negation of this same pair.
        return isAnimationEnabled() && isStylus();
    }

    @Override
    protected boolean doubleTapAt(Point point0) {
        return false;
    }

    @Override
    protected boolean isLongPressArea(Point point) {
        PageBase page = getView().getCurrentPage();
        // Without layout the long press is claimed anyway and pageNotReady is set, so dragAt and
        // onLongTapAt swallow the rest of the gesture.
        if (!page.ensureLayout()) {
            pageNotReady = true;
            return true;
        }
        PointF p = getView().zoomState.toPagePoint(point, page);
        if (page.findDocumentLink(p) != null) {
            return false;
        }
        // findWord on the region under the point feeds selectAt. Only a successful selection
        // switches to selection state, vibrates, refreshes marks for curPage and leaves
        // fullscreen.
        if (getView().getPageCacheModel().selectAt(getView().getPageCacheModel().findWord(page.findRegionAt(p)))) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            state = TouchState.selection;
            getView().getPageCacheModel().updateTextMarks(getView().curPage);
            getView().exitFullscreen();
            getView().postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isLongPressZone(Point point) {
        if (selectionStarted) {
            return true;
        }

        // Unlike isLongPressArea, bookmark links are also excluded here. A point that passes goes
        // to isLongPressArea, which may start a selection as a side effect.
        PageBase page = getView().getCurrentPage();
        if (!page.ensureLayout()) {
            pageNotReady = true;
            return true;
        }
        PointF p = getView().zoomState.toPagePoint(point, page);
        if (page.findDocumentLink(p) != null || page.findLinkAt(p) != null) {
            return false;
        }

        return isLongPressArea(point);
    }

    @Override
    protected synchronized boolean scrollAt(Point point) {
        if (startPoint == null) {
            return false;
        }

        // The platform touch slop sets both the move threshold and the sideways tolerance of a
        // vertical drag.
        final float minScrollDistance = ViewConfiguration.get(getView().getContext()).getScaledTouchSlop();
        switch (state) {
            case none: {
                float dX = Math.abs(point.x - startPoint.x);
                float dY = Math.abs(point.y - startPoint.y);
                Insets panelInsets = getView().systemGestureInsets;
                // Mainly vertical means at least one slop of vertical travel and at most
                // two-thirds of a slop sideways: with slop 24, dY 30 and dX 16 qualify, dX 17 does
                // not.
                boolean isMainlyVertical = dY >= minScrollDistance && dX <= minScrollDistance / 1.5f;
                // The left band tests the current x within the first tenth of the width; the right
                // band tests the start x in the last tenth and also needs e-ink support. setByPage
                // gets false for the left band and true for the right.
                if (isMainlyVertical && point.x < getView().getWidth() / 10 && isLightAdjustmentEnabled()) {
                    setByPage(false);
                    state = TouchState.lightAdjustment;
                } else if (isMainlyVertical && startPoint.x >= getView().getWidth() * 9 / 10 && canAdjustRightLight()) {
                    setByPage(true);
                    state = TouchState.lightAdjustment;
                } else if (panelInsets != null && (startPoint.x < panelInsets.left || startPoint.x > getView().getWidth() - panelInsets.right)) {
                    state = TouchState.none;
                } else if (dX >= minScrollDistance || dY >= minScrollDistance) {
                    PageBase page = getView().getCurrentPage();
                    // At scale 1, a move inside the view and main area starts a page-turn
                    // animation with page-relative coordinates; a move outside leaves the state at
                    // none, so a later move can still start it.
                    if (getView().zoomState.scale == 1 && point.x > 0 && point.x < getView().getWidth() && point.y > 0 && point.y < getView().getMainAreaHeight()) {
                        getView().moveAnimation(Math.round(point.x - page.getLeftOffset()), Math.round(point.y - page.getTopOffset()));
                        state = TouchState.pageTurning;
                    } else if (getView().zoomState.scale != 1) {
                        zoomOrigin.set(getView().zoomState.fixedPoint);
                        state = TouchState.zoomSliding;
                        ensureEInkUpdater();
                    }
                }
                break;
            }
            case pageTurning: {
                PageBase page = getView().getCurrentPage();
                // The animation follows the finger only when the scrolling type allows flicks.
                if (getView().zoomState.scale == 1 && isFlickEnabled()) {
                    getView().startAnimationTo(Math.round(point.x - page.getLeftOffset()), Math.round(point.y - page.getTopOffset()));
                }
                break;
            }
            case zoomSliding: {
                final PageBase page = getView().getCurrentPage();
                // Finger travel is divided by scale - 1 and added to the anchor: at scale 2, a 100
                // px drag to the left raises fixedPoint.x by 100, at scale 3 by 50. The state is
                // entered only when the scale is not 1, so the divisor is non-zero.
                getView().zoomState.fixedPoint.set(
                        (startPoint.x - point.x) / (getView().zoomState.scale - 1) + zoomOrigin.x,
                        (startPoint.y - point.y) / (getView().zoomState.scale - 1) + zoomOrigin.y
                );
                getView().clampScrollPosition();
                getView().postInvalidate();
                break;
            }
            case selection:
                // Dragging during a selection moves it through handleTap.
                getView().handleTap(point);
                break;
        }
        // scrollToFraction gets the signed vertical travel, positive when dragging up, and the
        // main area height.
        if (state == TouchState.lightAdjustment) {
            scrollToFraction(startPoint.y - point.y, getView().getMainAreaHeight());
        }
        return true;
    }

    @Override
    protected boolean dragAt(Point point) {
        // Drags of a gesture that began on a page without layout are consumed without effect.
        if (pageNotReady) {
            return true;
        }
        return getView().handleTap(point);
    }

    /**
     * Set when a long-press check found the page not laid out; cleared in onDown and in
     * onLongTapAt.
     */
    private boolean pageNotReady;

    @Override
    protected boolean onPressAt(Point point) {
        selectionStarted = false;
        // With stylus and animation both on, the press starts as stopped, so scrollAt ignores its
        // moves; otherwise it starts as none and may become a gesture.
        state = isInteractionBlocked() ? TouchState.none : TouchState.stopped;
        startPoint = point;
        // Grabbing a selection handle under the press switches straight to selection and moves the
        // selection through handleTap.
        if (getView().getPageCacheModel().grabHandle(getView().curPage, point.x, point.y, getView().zoomState)) {
            selectionStarted = true;
            state = TouchState.selection;
            getView().exitFullscreen();
            getView().handleTap(point);
        }
        return true;
    }

    @Override
    protected boolean onTapAt(Point point) {
        // Release refreshes the page view except after light adjustment, which instead applies the
        // final light value and refreshes the e-ink screen.
        if (state != TouchState.lightAdjustment) {
            getView().updateCurrentPageView();
        }
        switch (state) {
            case selection:
                if (!getView().getPageCacheModel().textSelection.isEmpty()) {
                    getView().enterFullscreen();
                }
                getView().postInvalidate();
                break;
            case lightAdjustment:
                scrollToFraction(startPoint.y - point.y, getView().getMainAreaHeight());
                getView().refreshEInkScreen();
                break;
            case pageTurning:
                if (getView().zoomState.scale == 1 && isFlickEnabled()) {
                    final PageBase page = getView().getCurrentPage();
                    // The release point is converted to page coordinates and clamped to at least 0
                    // and at most the view width, or main area height, minus page offset, page
                    // size and one pixel before animating towards it.
                    final int x = Math.min(
                            Math.max(0, Math.round(point.x - page.getLeftOffset())),
                            Math.round(getView().getWidth() - page.getLeftOffset() - page.getWidthPx() - 1)
                    );
                    final int y = Math.min(
                            Math.max(0, Math.round(point.y - page.getTopOffset())),
                            Math.round(getView().getMainAreaHeight() - page.getTopOffset() - page.getHeightPx() - 1)
                    );
                    getView().animateTowards(x, y);
                }
                break;
            case zoomSliding:
                // Ends the e-ink hold taken when the pan began.
                releaseEInkUpdater();
                break;
        }
        state = TouchState.stopped;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new touch drops pending delayed taps and clears the page-not-ready flag left by the
        // last gesture.
        ++getView().updateCounter;
        pageNotReady = false;
        return super.onDown(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each step multiplies the scale, so steps compound: two steps of 1.1 give 1.21 times the
        // starting scale.
        getView().zoomState.scale *= detector.getScaleFactor();
        getView().updateZoom();
        // An exact scale of 1 resets the fixed point to its minimum and avoids the division by
        // scale - 1 below.
        if (getView().zoomState.scale == 1) {
            getView().zoomState.fixedPoint.set(getView().getMinFixedX(), getView().getMinFixedY());
        } else {
            final PageBase page = getView().getCurrentPage();
            // The fixed point is recomputed from the values captured at pinch start and reduces to
            // zoomOrigin when the scale equals initialScale. For x with initialScale 2, origin
            // 100, page-relative focus 300 and new scale 4: (50 + 150) * 2 + 100 = 500, then /4 =
            // 125, then 125 / 3 * 4 ≈ 166.7.
            float x = zoomOrigin.x * (initialScale - 1) / initialScale;
            x += (focusPoint.x - page.getLeftOffset()) / initialScale;
            x *= getView().zoomState.scale - initialScale;
            x += (zoomOrigin.x * (initialScale - 1) / initialScale) * initialScale;
            x /= getView().zoomState.scale;
            float y = zoomOrigin.y * (initialScale - 1) / initialScale;
            y += (focusPoint.y - page.getTopOffset()) / initialScale;
            y *= getView().zoomState.scale - initialScale;
            y += (zoomOrigin.y * (initialScale - 1) / initialScale) * initialScale;
            y /= getView().zoomState.scale;
            getView().zoomState.fixedPoint.set(
                    x / (getView().zoomState.scale - 1) * getView().zoomState.scale,
                    y / (getView().zoomState.scale - 1) * getView().zoomState.scale
            );
        }

        // Manual zoom is stored as mode 0 with a whole percentage: scale 1.5 gives 150, which is
        // also shown as the hint 150%.
        getView().zoomMode = new ZoomMode(0, Math.round(getView().zoomState.scale * 100));
        getView().clampScrollPosition();
        getView().showHint(Math.round(getView().zoomState.scale * 100)+"%");
        getView().postInvalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinching is refused during page animation and in any zoom mode other than 0, so the
        // scale detector does not start.
        if (getView().isAnimating()) {
            return false;
        }
        if (getView().zoomMode.mode != 0) {
            return false;
        }
        // Any one-finger gesture in progress is stopped before the pinch anchors are captured.
        cancelGesture();
        getView().getCurrentPage();
        focusPoint.set(detector.getFocusX(), detector.getFocusY());
        initialScale = getView().zoomState.scale;
        zoomOrigin.set(getView().zoomState.fixedPoint);
        ensureEInkUpdater();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The page view is rebuilt only if the pinch changed the scale.
        if (initialScale != getView().zoomState.scale) {
            getView().updateCurrentPageView();
        }
        getView().postInvalidate();
        releaseEInkUpdater();
    }

    @Override
    protected boolean onLongTapAt(Point point) {
        // A long-tap release ends the gesture; if the page was not ready, the flag is consumed and
        // nothing else happens.
        state = TouchState.stopped;

        if (pageNotReady) {
            pageNotReady = false;
            return true;
        }
        if (!getView().getPageCacheModel().textSelection.isEmpty()) {
            getView().enterFullscreen();
        }
        getView().postInvalidate();
        return true;
    }

    @Override
    protected boolean onSingleTapAt(Point point) {
        final PageBase page = getView().getCurrentPage();

        // Counter, scale and offset are snapshotted; offset is copied because zoomState.fixedPoint is
        // changed in place. The tap is replayed only if none of them changed.
        if (!page.ensureLayout()) {
            final Point p = new Point(point);
            final long counter = getView().updateCounter;
            final float currentScale = getView().zoomState.scale;
            final PointF offset = new PointF(getView().zoomState.fixedPoint.x, getView().zoomState.fixedPoint.y);
            page.scheduleLayout(() -> handleDelayedTap(counter, page, currentScale, offset, p));
            return true;
        }

        // Checks run in a fixed order: document links first, then popups, bookmarks and scrolling,
        // and only then the tap-zone action.
        PointF p = getView().zoomState.toPagePoint(point, page);

        // Internal document links jump to their page and stop any scroll; external links open
        // their URL, and one without a URL falls through to the next checks.
        Link imageArea = page.findDocumentLink(p);
        if (imageArea instanceof InternalLink) {
            getView().goToPage(((InternalLink) imageArea).page, false);
            getView().cancelScroll();
            return true;
        }

        if (imageArea instanceof ExternalLink) {
            final String url = ((ExternalLink) imageArea).url;
            final Uri uri = url != null ? Uri.parse(url) : null;
            if (uri != null) {
                UrlHelper.openUrl(getView().getContext(), uri.toString());
                return true;
            }
        }

        final BasePluginActivity activity = getView().getActivity();
        if (activity == null) {
            return false;
        }

        // An open popup or a running scroll absorbs the tap by closing or stopping it.
        if (getView().dismissPopup()) {
            return true;
        }

        final Bookmark bookmark = page.findLinkAt(p);
        if (bookmark != null) {
            activity.showBookmarkMenu(bookmark);
            return true;
        }

        if (getView().cancelScroll()) {
            return true;
        }

        // Tap zones run only while interaction is blocked, that is, without a stylus or without
        // animation; otherwise the tap is reported as unhandled.
        if (!isInteractionBlocked()) {
            return false;
        }

        // The action id for the tap point comes from the tap-zone configuration and is run through
        // the activity's registry.
        final String actionId = TapZoneConfig
                .getInstance(activity)
                .getActionCode(new PointF(point), getView());

        return activity.actionRegistry.run(actionId);
    }

    private boolean isAnimationEnabled() {
        return PageTurningSettings.get(getView().getContext()).animation.getEnum() != AnimationType.none;
    }

    @Override
    protected boolean isButtonAction(Point point) {
        // With animation off there is no button action. Otherwise every point is claimed: a point
        // inside a selection rectangle stops scrolling, and any other point passes the link found
        // there, possibly null, to removeBookmark.
        if (!isAnimationEnabled()) {
            return false;
        }
        final PageBase page = getView().getCurrentPage();
        final PointF p = getView().zoomState.toPagePoint(point, page);
        for (RectF hotArea : getView().getPageCacheModel().getSelectionRects(getView().curPage)) {
            if (hotArea.contains(p.x, p.y)) {
                getView().cancelScroll();
                return true;
            }
        }
        getView().removeBookmark(page.findLinkAt(p));
        return true;
    }

    @Override
    protected boolean isStylusAction() {
        return isStylus();
    }

    private boolean isLightAdjustmentEnabled() {
        return SettingsRepository.getInstance(getView().getContext()).lightAdjustment.isEnabled();
    }

    protected boolean canAdjustRightLight() {
        return isLightAdjustmentEnabled() && getView().isEInkEnabled();
    }

    private boolean isFlickEnabled() {
        return ((ScrollingPreferences.ScrollingType) ScrollingPreferences.getInstance(getView().getContext()).scrollingType.getEnum()).isFlickEnabled;
    }

    private boolean isInteractionBlocked() {
        return !isAnimationEnabled() || !isStylus();
    }

    private void ensureEInkUpdater() {
        if (eInkUpdater == null) {
            // At most one action is acquired per pan or pinch; repeat calls keep the existing one.
            eInkUpdater = EinkDevice.frontLightFor(getView());
        }
    }

    private void releaseEInkUpdater() {
        // The field is cleared before runOnce, so later releases never run the same action a
        // second time.
        final EinkDevice.OneShotAction oneShotAction = eInkUpdater;
        eInkUpdater = null;
        if (oneShotAction != null) {
            oneShotAction.runOnce();
        }
    }

    // Repeats the tap once the page is loaded, unless the view changed in between
    private void handleDelayedTap(long counter, PageBase page, float zoomFactor, PointF zoomOffset, Point point) {
        // The page must still be current, the view attached and focused, and scale and offset
        // equal to the snapshot. A replayed tap can schedule itself again if the layout is still
        // pending.
        if (counter == getView().updateCounter
                && getView().isAttachedToWindow()
                && getView().hasWindowFocus()
                && getView().getCurrentPage() == page
                && getView().zoomState.scale == zoomFactor
                && getView().zoomState.fixedPoint.equals(zoomOffset)) {
            onSingleTapAt(point);
        }
    }
}
