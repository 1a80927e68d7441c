/*
 * Touch handler for the reader text widget that turns taps, double taps and holds into word
 * selection, image highlighting, tap-zone actions or popup dismissal. It builds on the base
 * TouchHandler gestures and reads the tap-zone switch, the image-tap setting and the e-ink device
 * flag on each event. An e-ink one-shot action is obtained on attach or resume and run once when
 * the display is released or paused.
 */
package org.zenvovel.app.widget;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;

import java.util.List;

import touch.TouchHandler;

import app.textposition.ElementPosition;
import app.textposition.ImagePosition;
import app.textposition.RangePosition;
import app.textposition.WordPosition;

import config.DefaultValues;

import imageview.ImageTapSettings;

import reader.TouchUtils;

import prefs.SettingsStore;

import ui.tapzone.TapZoneConfig;

import org.zenvovel.eink.EinkDevice;
import org.zenvovel.text.view.HitTarget;
import org.zenvovel.text.view.PageInfo;
import org.zenvovel.widget.PageView;

class TextWidgetTouchHandler extends TouchHandler {
    /**
     * Held from onAttach until releaseDisplay, which clears it before running it, so it runs at
     * most once per attach.
     */
    private EinkDevice.OneShotAction refreshAction;

    TextWidgetTouchHandler(final TextWidgetExt widget) {
        super(widget);
    }

    private ImageTapSettings.Action getImageTapAction() {
        return (ImageTapSettings.Action) ImageTapSettings.get(getWidget().getContext()).action.getEnum();
    }

    private boolean isZoneSettingEnabled() {
        return SettingsStore.get(getWidget().getContext()).isTapZonesEnabled();
    }

    @Override
    protected boolean canHandleTouch() {
        // Touch handling is allowed when tap zones are off or the handler is inactive;
        // isReadAloudActive returns the exact opposite.
        return !this.isZoneSettingEnabled() || !this.isActive();
    }

    @Override
    protected void releaseDisplay() {
        final EinkDevice.OneShotAction action = this.refreshAction;
        this.refreshAction = null;
        if (action != null) {
            action.runOnce();
        }
        super.releaseDisplay();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // An existing action is kept, so a repeated attach or resume does not replace one that has
        // not yet run.
        if (this.refreshAction == null) {
            this.refreshAction = EinkDevice.frontLightFor(getWidget());
        }
    }

    @Override
    protected void onPause() {
        this.releaseDisplay();
    }

    @Override
    protected void onResume() {
        this.onAttach();
    }

    @Override
    public TextWidgetExt getWidget() {
        return (TextWidgetExt) super.getWidget();
    }

    @Override
    protected boolean isReadAloudActive() {
        return this.isZoneSettingEnabled() && this.isActive();
    }

    @Override
    protected boolean onSingleTap(final Point point) {
        // On e-ink devices single taps are consumed without selecting anything.
        if (DefaultValues.isEinkDevice()) {
            return true;
        }
        // Closes any popup first, then checks what is under the tap: a word is selected, and an
        // image is highlighted unless image taps are set to none. Anything else returns false so
        // other handling can take it.
        getWidget().closeOpenPanel();
        final HitTarget hit = getWidget().activeView.findElementAtPoint(point.x, point.y);
        if (hit != null) {
            final RangePosition target = hit.range;
            if (target instanceof WordPosition) {
                getWidget().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                getWidget().selectWordAtPoint(point);
                getWidget().invalidateLater();
                return true;
            }
            if (target instanceof ImagePosition && this.getImageTapAction() != ImageTapSettings.Action.none) {
                getWidget().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                getWidget().activeView.setHighlightFromElement(hit);
                getWidget().invalidateLater();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onLongTap(final Point point) {
        return super.onLongTap(point);
    }

    @Override
    protected boolean onDoubleTap(final Point point) {
        // Base double-tap handling goes first. After that, only a highlighted image is dispatched,
        // and only when the setting is openImageView and a highlighter accepts it.
        if (super.onDoubleTap(point)) {
            return true;
        }
        final HitTarget hit = getWidget().activeView.getHighlightedRegion();
        return hit != null && hit.range instanceof ImagePosition && this.getImageTapAction() == ImageTapSettings.Action.openImageView && getWidget().dispatchTapToHighlighters(hit);
    }

    @Override
    protected boolean onTap(final Point point) {
        if (super.onTap(point)) {
            return true;
        }
        // Tap zones apply only when canHandleTouch allows them.
        if (!this.canHandleTouch()) {
            return false;
        }
        final TapZoneConfig config = TapZoneConfig.getInstance(getWidget().getContext());
        final String code = config.getActionCode(new PointF(point), getWidget());
        // With the chrome visible, a tap on the toggleBars zone is consumed without running the
        // action.
        if (getWidget().isChromeVisible() && "toggleBars".equals(code)) {
            return true;
        }
        return getWidget().getReaderOptions().run(code);
    }

    @Override
    protected boolean isLongPressEnabled() {
        return TouchUtils.isLongPressEnabled(getWidget());
    }

    @Override
    protected boolean onHoldTap(final Point point) {
        // With tap zones off, holds are not handled here.
        if (!this.isZoneSettingEnabled()) {
            return false;
        }
        if (!DefaultValues.isEinkDevice()) {
            final PageInfo page = getWidget().getCurrentPageInfo();
            if (page != null) {
                // A hold inside one of the page's regions dismisses the popup. Otherwise an
                // element under the point is passed to the highlighters. Every hold is consumed
                // while tap zones are on, even on e-ink, where nothing else happens.
                for (final Rect rect : (List<Rect>) page.regions) {
                    if (rect.contains(point.x, point.y)) {
                        getWidget().dismissPopup();
                        return true;
                    }
                }
            }
            final HitTarget element = getWidget().activeView.findElementAtPoint(point.x, point.y);
            if (element != null && element.range instanceof ElementPosition) {
                getWidget().dispatchTapToHighlighters(element);
            }
        }
        return true;
    }

    @Override
    public PageView getWidgetView() {
        return getWidget();
    }

    @Override
    protected boolean canScrollPage() {
        // Scrolling needs a widget that is neither busy nor animating, and at least two pages,
        // unless the base handler allows it anyway.
        return !getWidget().isBusy() && !getWidget().isAnimating() && (this.getPageCount() >= 2 || super.canScrollPage());
    }
}
