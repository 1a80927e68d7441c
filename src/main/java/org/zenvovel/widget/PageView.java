/*
 * Abstract reading surface that draws pages through a three-entry bitmap cache and a swappable
 * animation provider, with an optional footer drawn over the page. Touches pass, in order, through
 * a brightness swipe handler, stylus action remapping, footer capture, and then scale and tap
 * detectors before the gesture handler. The view also turns brightness and warmth requests into
 * e-ink calls, window brightness or a multiply filter held in the volatile dimming field. While
 * attached it keeps a footer refresh task scheduled every 15 seconds, with the attached flag and
 * that task guarded by one lock.
 */
package org.zenvovel.widget;

import androidx.core.view.GestureDetectorCompat;

import utils.DeviceUtils;
import util.PageSide;
import common.TaskScheduler;
import util.ViewFinder;

import app.fonts.BrightnessController;
import app.fonts.PagesInfo;
import app.fonts.PageRenderer;
import app.fonts.TextPainter;

import app.reader.display.ColorProfile;
import app.reader.display.FooterSettings;
import app.reader.display.ReaderDisplaySettings;

import toc.TextModel;

import androidx.core.graphics.Insets;

import animation.AnimationFactory;

import paging.PageTurningSettings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;

import org.zenvovel.book.Book;
import org.zenvovel.eink.EinkFacade;
import org.zenvovel.eink.NativeInversion;

public abstract class PageView extends View {
    public Insets systemGestureInsets = null;
    /**
     * Guards attached and footerUpdateTask so that scheduling in setFooterUpdateTask cannot
     * interleave with attach or detach.
     */
    private final Object lock = new Object();
    private boolean attached;
    private int anchorOffset;
    private View anchorView;
    private Footer activeFooter;
    private SwipeGestureHandler brightnessGesture;
    private AnimationType lastAnimationType;
    /**
     * -1 means no layer type is saved; otherwise it holds the type in force before the curl
     * animation forced software rendering.
     */
    private int savedLayerType = -1;
    private Runnable footerUpdateTask;
    private Integer batteryLevel;
    private AnimationProvider animationProvider;
    /**
     * Reused across frames while its size matches the footer, and cleared when no footer is shown.
     */
    private Bitmap footerBitmap;
    /**
     * Volatile because the inset getters read it without a lock and may run on a thread other than
     * the one calling setExtraTextInsets.
     */
    private volatile Insets extraTextInsets;
    protected final Paint paint = new Paint();
    /**
     * Holds three rendered pages, with the spare pool bounded by four bitmaps in total.
     */
    protected final PageBitmapCache bitmapCache = new PageBitmapCache(3);
    /**
     * Null means no extra dimming. Otherwise it holds a gray level, 96 to 248 from
     * setScreenBrightness, used as a multiply filter.
     */
    protected volatile Integer dimming;
    private final GestureDetectorCompat tapDetector;
    private final ScaleGestureDetector scaleDetector;
    private final GestureHandler gestureListener;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs before any subclass constructor body, so createGestureListener cannot rely on
        // subclass fields. One listener serves both detectors.
        this.gestureListener = createGestureListener();
        tapDetector = new GestureDetectorCompat(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, gestureListener);
    }

    public abstract boolean isAnimating();

    public abstract void onPageChanged();

    public abstract void onPageSelected(PageSide pageSide);

    protected abstract void onPageHidden();

    public abstract void onPageClosed();

    protected abstract void onPageReady();

    public boolean isInteractive() {
        return false;
    }

    public abstract void onLayoutChanged();

    public final ColorProfile getStyle() {
        // With native inversion the current profile is used; otherwise the profile built from
        // settings is used.
        return NativeInversion.isInverted() ? ColorProfile.current(getContext()) : getDefaultStyle();
    }

    public abstract void redrawPage();

    public final boolean isEInkEnabled() {
        return EinkFacade.usesEInkUpdates(getContext());
    }

    protected AnimationType getAnimationType() {
        return (AnimationType) PageTurningSettings.get(getContext()).animation.getEnum();
    }

    protected final ReaderDisplaySettings.IndicatorType getColorProfile() {
        return ReaderDisplaySettings.instanceFor(getContext()).getIndicatorType();
    }

    public PagesInfo getScroller() {
        // Each call builds a new scroller through createScroller.
        return createScroller();
    }

    public abstract PagesInfo createScroller();

    protected abstract void postDelayedTask(Runnable runnable);

    public void invalidateView() {
        postInvalidate();
    }

    public abstract void setPageIndex(int i);

    public abstract void showMessage(String str);

    public abstract PageBitmapCache.PageSource getPageRenderer(PageSide pageSide);

    public void clearBitmapCache() {
        bitmapCache.invalidate();
    }

    public abstract Book getBook();

    public abstract TextModel getTextPosition();

    public boolean isHorizontalScrollMode() {
        ReaderDisplaySettings.TwoColumnMode type = (ReaderDisplaySettings.TwoColumnMode) ReaderDisplaySettings
                .instanceFor(getContext()).twoColumnView.getEnum();
        // horizontal applies only when the view is wider than the height below the anchor,
        // vertical only when it is not, and both always applies.
        switch (type) {
            case horizontal:
                return getWidth() > computeAvailableHeight();
            case vertical:
                return getWidth() <= computeAvailableHeight();
            case both:
                return true;
            default:
                return false;
        }
    }

    public abstract boolean canTurnPage();

    public abstract HashMap getHighlights(TextModel textModel);

    /**
     * Whether the table of contents marks every entry that leads to the current place rather than
     * only the nearest one: views whose places are whole pages, where several entries can share
     * one, answer true.
     */
    public boolean selectAllMatchingReferences() {
        return false;
    }

    public abstract Integer getDimmingValue();

    public void applyDimming(Paint paint2, int alpha) {
        // The alpha is lifted by 145 and then scaled by dimming. With alpha 110 and dimming 96 it
        // gives 255 * 96 / 255 = 96 for each channel.
        int a = alpha + 145;
        Integer dim = dimming;
        if (dim != null) {
            a = a * dim.intValue() / 255;
        }
        paint2.setColorFilter(new PorterDuffColorFilter(Color.rgb(a, a, a), PorterDuff.Mode.MULTIPLY));
    }

    public final void setScreenBrightness(int percent, boolean showHint) {
        int percentNew;
        Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            ReaderDisplaySettings settings = ReaderDisplaySettings.instanceFor(activity);
            int minPercent = settings.minBrightnessLevel.getInt();
            // The requested percent is clamped to the range from the minBrightnessLevel setting up
            // to 100.
            if (percent < minPercent) {
                percentNew = minPercent;
            } else {
                percentNew = percent > 100 ? 100 : percent;
            }
            if (EinkFacade.hasBrightness()) {
                // When the e-ink driver refuses the value, the method returns without saving the
                // level or showing a hint.
                if (!EinkFacade.setBrightness(activity, percentNew)) {
                    return;
                }
            } else {
                if (settings.extraDimming.isEnabled()) {
                    Integer value = dimming;
                    // Below 25% the window brightness alone is not used to go darker; a paint
                    // filter darkens further. For example, 0% gives 96 and 24% gives 96 + 3816 /
                    // 25 = 248.
                    if (percentNew >= 25) {
                        dimming = null;
                    } else {
                        dimming = 96 + ((Math.max(percentNew, 0) * 159) / 25);
                    }
                    if (value != dimming) {
                        // The filter is reapplied and a redraw is posted only when the value
                        // differs from the one read before.
                        setDimmingForPaint(paint);
                        postInvalidate();
                    }
                }
                // Window brightness is set on this path whether or not extra dimming applies.
                DeviceUtils.setScreenBrightness(
                    activity, 
                    BrightnessController.computeBrightness(activity, percentNew)
                );
            }
            if (!EinkFacade.isEInkDevice()) {
                // The level is stored in the active color profile except on e-ink devices.
                getStyle().screenBrightnessLevel.setInt(percentNew);
            }
            if (showHint) {
                showHint(percentNew + "%");
            }
        }
    }

    public final void setScreenWarmth(int percent, boolean showHint) {
        // Clamped to 0..100. A hint appears only when the e-ink call reports success.
        int level = Math.max(0, Math.min(100, percent));
        if (EinkFacade.setWarmth(getContext(), level) && showHint) {
            showHint(level + "%");
        }
    }

    public abstract void setCursorPosition(Point point);

    protected abstract void showHint(String message);

    public void hideHint() {
        showHint(null);
    }

    public final void showMessageResource(int resId) {
        showMessage(getContext().getString(resId));
    }

    public abstract boolean isScrollable();

    public void setAnchorView(View anchor, int offset) {
        anchorView = anchor;
        anchorOffset = offset;
    }

    private int computeAvailableHeight() {
        // The height below the anchor is the parent height minus its bottom padding, minus the
        // anchor top and offset. For example, 2000 - 100 - 300 - 50 = 1550. A result of zero or
        // less falls back to the view height.
        if (anchorView != null && anchorView.getParent() instanceof View) {
            View parent = (View) anchorView.getParent();
            int containerHeight = parent.getHeight() - parent.getPaddingBottom();
            int height = containerHeight - anchorView.getTop() - anchorOffset;
            if (height > 0) {
                return height;
            }
        }
        return getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The footer overlay is drawn after super.draw so it lies on top of everything the view
        // drew.
        Footer overlay = getFooter();
        if (overlay != null) {
            overlay.drawOverlay(canvas);
        }
    }

    public final PageRenderer createPageArea() {
        return new PageRenderer(
            getContext(),
            new PageRenderer.RenderSize(
                getWidth(),
                getHeight(),
                getWidth(),
                getMainAreaHeight(),
                0,
                0
            ), 
            0
        );
    }

    public final TextPainter createContentArea() {
        return new TextPainter(
            getContext(), 
            new PageRenderer.RenderSize(
                getWidth(),
                getHeight(),
                getWidth(),
                getMainAreaHeight(),
                0,
                0
            ),
            0
        );
    }

    public final int getMainAreaHeight() {
        int totalHeight = getHeight();
        Footer overlay = getFooter();
        // The footer height is taken off the bottom, and page renderers get only the remaining
        // area.
        return overlay != null ? totalHeight - overlay.getHeight() : totalHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            attached = true;
            // The refresh task is scheduled under the lock so a concurrent setFooterUpdateTask
            // sees the attached flag and task change together.
            TaskScheduler.getInstance().schedule(footerUpdateTask, 15000L);
        }
        TaskScheduler.getInstance().resume();
    }

    protected final void drawPage(Canvas canvas) {
        // This may create or swap the animation provider when the animation setting has changed.
        getAnimationProvider().drawBackground(canvas);
    }

    /**
     * Returns true when there is no footer; otherwise returns what the footer's drawIn
     * reports.
     */
    protected final boolean drawFooter(Canvas canvas, AnimationProvider animation) {
        int x = 0;
        Footer overlay = getFooter();
        if (overlay == null) {
            footerBitmap = null;
            return true;
        } else {
            int width = getWidth();
            int height = overlay.getHeight();
            // The bitmap is kept only when it matches the current width and footer height;
            // otherwise it is reallocated.
            if (!(footerBitmap == null 
                    || (footerBitmap.getWidth() == width
                        && footerBitmap.getHeight() == height))) {
                footerBitmap = null;
            }
            if (footerBitmap == null) {
                footerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Erasing to transparent stops the previous footer's pixels from showing through the
            // new drawing.
            footerBitmap.eraseColor(0);
            int y = getHeight() - height;
            // The renderer is given the full view size with the footer placed at (0, y), so the
            // footer draws in view coordinates while targeting its own bitmap.
            boolean res = overlay.drawIn(
                new Canvas(footerBitmap),
                new PageRenderer(
                    getContext(),
                    new PageRenderer.RenderSize(width, getHeight(), width, height, x, y),
                    0
                )
            );
            if (animation != null) {
                // The provider's state is reset before it places the footer bitmap at y.
                animation.resetState();
                animation.drawFooter(canvas, footerBitmap, y);
            } else {
                canvas.drawBitmap(footerBitmap, (float) x, (float) y, paint);
            }
            return res;
        }
    }

    protected void drawEmptyBackground(Canvas canvas) {
        new PageRenderer(
            getContext(),
            new PageRenderer.RenderSize(
                getWidth(),
                getHeight(),
                getWidth(),
                getHeight(),
                0, 0
            ),
            0
        ).drawBackground(canvas, getDefaultStyle());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Brightness tracking and footer capture are dropped before the flag is cleared and the
        // refresh task is cancelled.
        cancelBrightnessGesture();
        resetFooterTouch();
        synchronized (lock) {
            attached = false;
            TaskScheduler.getInstance().cancel(footerUpdateTask);
        }
        TaskScheduler.getInstance().pause();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        Footer footer = getFooter();
        if (footer != null && footer.onHover(event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cancelBrightnessGesture();
        resetFooterTouch();
        // A size change stops any running page animation, because its cached page bitmaps no
        // longer fit.
        getAnimationProvider().stop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 0 is ACTION_DOWN: a new touch ends any stale brightness swipe. Later events of an
        // active swipe go only to the brightness handler.
        if (event.getActionMasked() == 0) {
            cancelBrightnessGesture();
        } else if (isBrightnessGestureActive()) {
            return handleGestureEvent(event);
        }

        // stylus button actions are mapped to the plain touch actions
        if (event.getToolType(0) == 2) {
            int mappedAction;
            switch (event.getAction()) {
                case 212: {
                    mappedAction = 1;
                    break;
                }
                case 213: {
                    mappedAction = 2;
                    break;
                }
                case 214: {
                    mappedAction = 3;
                    break;
                }
                case 211: {
                    mappedAction = 0;
                    break;
                }
                default: {
                    mappedAction = event.getAction();
                    break;
                }
            }
            // A copy carrying the mapped action is sent back through this method, and it is
            // recycled whatever that call returns.
            if (mappedAction != event.getAction()) {
                MotionEvent motionEvent = MotionEvent.obtain(event);
                motionEvent.setAction(mappedAction);
                try {
                    return onTouchEvent(motionEvent);
                } finally {
                    motionEvent.recycle();
                }
            }
        }

        Footer footer = getFooter();
        // Once the footer has accepted a touch-down it receives every event of the gesture. If the
        // footer changed meanwhile, the old one is dismissed instead.
        if (activeFooter != null) {
            if (activeFooter == footer) {
                activeFooter.onTouch(event);
            } else {
                activeFooter.dismiss();
            }
            // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL; either ends the capture and lets
            // the parent intercept again.
            if (event.getActionMasked() == 1 
                    || event.getActionMasked() == 3) {
                activeFooter = null;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return true;
        } else if (footer != null 
            && event.getActionMasked() == 0 
            && getAnimationProvider().getMovement() == AnimationProvider.Movement.noMovement) {
            // Only a touch-down arriving while no page animation moves is offered to the footer.
            // Claiming it stops the parent from intercepting the rest of the gesture.
            if (footer.onTouch(event)) {
                activeFooter = footer;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        }
        scaleDetector.onTouchEvent(event);
        // The tap detector is not fed while a scale is in progress, and the gesture handler gets
        // the event only when neither detector takes it. The method reports every touch as
        // handled.
        if (!(scaleDetector.isInProgress() || tapDetector.onTouchEvent(event))) {
            gestureListener.handleTouch(event);
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            cancelBrightnessGesture();
            resetFooterTouch();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // 0 is View.VISIBLE: scheduled tasks resume while the window is visible and pause
        // otherwise.
        if (visibility == 0) {
            TaskScheduler.getInstance().resume();
        } else {
            TaskScheduler.getInstance().pause();
        }
    }

    protected abstract GestureHandler createGestureListener();

    protected abstract void updateLayout();

    protected final void setFooterUpdateTask(Runnable runnable) {
        synchronized (lock) {
            // The previous task is cancelled even while detached. The new one starts now only if
            // attached; otherwise onAttachedToWindow starts it.
            TaskScheduler.getInstance().cancel(footerUpdateTask);
            footerUpdateTask = runnable;
            if (attached) {
                TaskScheduler.getInstance().schedule(runnable, 15000L);
            }
        }
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int level) {
        Integer currentLevel = batteryLevel;
        // A redraw is posted only when the level changes, and always for the first value.
        if (!(currentLevel != null && level == currentLevel)) {
            batteryLevel = level;
            postInvalidate();
        }
    }

    protected AnimationProvider getAnimationProvider() {
        AnimationType type = getAnimationType();
        // A new provider is built on first use and whenever the animation setting changes type.
        if (animationProvider == null || lastAnimationType != type) {
            lastAnimationType = type;
            animationProvider = AnimationFactory.create(this, type);
            if (type == AnimationType.curl) {
                savedLayerType = getLayerType();
                // Type 1 is the software layer. Curl forces it and saves the prior type, which is
                // restored when a later type replaces curl.
                setLayerType(1, null);
            } else if (savedLayerType != -1) {
                setLayerType(savedLayerType, null);
                savedLayerType = -1;
            }
        }
        return animationProvider;
    }

    public void setDimmingForPaint(Paint paint2) {
        // The filter multiplies each channel by the dimming gray; with null the filter is removed.
        Integer dim = dimming;
        if (dim != null) {
            paint2.setColorFilter(
                new PorterDuffColorFilter(Color.rgb(dim, dim, dim), PorterDuff.Mode.MULTIPLY)
            );
            return;
        }
        paint2.setColorFilter(null);
    }

    private void resetFooterTouch() {
        // Both the footer holding the touch and the current footer are dismissed, and the parent
        // is allowed to intercept again.
        if (activeFooter != null) {
            activeFooter.dismiss();
        }
        activeFooter = null;
        Footer footer = getFooter();
        if (footer != null) {
            footer.dismiss();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private void cancelBrightnessGesture() {
        if (brightnessGesture != null) {
            brightnessGesture.reset();
            return;
        }
    }

    public final boolean handleGestureEvent(MotionEvent event) {
        if (brightnessGesture == null) {
            // Created on first use. The callback reads and writes brightness or warmth through
            // this view and refreshes the e-ink screen when a swipe ends.
            brightnessGesture = new SwipeGestureHandler(new SwipeGestureHandler.Callback() {
                @Override
                public int getLevel(boolean isWarmth) {
                    return isWarmth 
                        ? getScreenWarmth() 
                        : getScreenBrightness();
                }

                @Override
                public boolean canAdjust(boolean isWarmth) {
                    if (ReaderDisplaySettings.instanceFor(getContext())
                            .allowBrightnessAdjustment
                            .isEnabled()) {
                        // Adjustment needs the allowBrightnessAdjustment setting, and warmth
                        // additionally needs e-ink updates to be enabled.
                        if (!(isWarmth && !isEInkEnabled())) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onSwipeEnd() {
                    refreshEInkScreen();
                }

                @Override
                public void setLevel(boolean isWarmth, int level) {
                    if (isWarmth) {
                        setScreenWarmth(level, true);
                    } else {
                        setScreenBrightness(level, true);
                    }
                }
            });
        }
        // The swipe is measured against the view size and the platform touch slop.
        brightnessGesture.onTouchEvent(
            event, 
            getWidth(), 
            getHeight(), 
            ViewConfiguration.get(getContext()).getScaledTouchSlop()
        );
        return true;
    }

    public final void setColorProfileName(String profileName) {
        ReaderDisplaySettings.instanceFor(getContext())
                .colorProfileName.setString(profileName);
    }

    public final void refreshEInkScreen() {
        EinkFacade.init(getContext());
    }

    protected abstract Footer getFooter();

    public abstract void drawOverlay(Canvas canvas, Point point, boolean isScrolling);

    public void setExtraTextInsets(Insets insets) {
        Insets prev = extraTextInsets;
        // Null-safe comparison: the view is invalidated only when the insets actually change,
        // including a change to or from null.
        if ((insets == null) ? prev != null : !insets.equals(prev)) {
            extraTextInsets = insets;
            invalidateView();
        }
    }

    public int getLeftInset() {
        Insets main = extraTextInsets;
        int systemLeft = (main != null) ? main.left : 0;
        // The setting's margin is added to the extra inset on the same side, which counts as 0
        // when no insets are set. The other three getters work the same way.
        int margin = ReaderDisplaySettings.instanceFor(getContext()).leftMargin.getInt();
        return margin + systemLeft;
    }

    public int getTopInset() {
        Insets main = extraTextInsets;
        int systemTop = (main != null) ? main.top : 0;
        int margin = ReaderDisplaySettings.instanceFor(getContext()).topMargin.getInt();
        return margin + systemTop;
    }

    public int getBottomInset() {
        Insets main = extraTextInsets;
        int systemBottom = (main != null) ? main.bottom : 0;
        int margin = ReaderDisplaySettings.instanceFor(getContext()).bottomMargin.getInt();
        return margin + systemBottom;
    }

    public int getRightInset() {
        Insets main = extraTextInsets;
        int systemRight = (main != null) ? main.right : 0;
        int margin = ReaderDisplaySettings.instanceFor(getContext()).rightMargin.getInt();
        return margin + systemRight;
    }

    public FooterSettings getBaseStyleProfile() {
        return FooterSettings.get(getContext(), "Base");
    }

    public ColorProfile getDefaultStyle() {
        return ColorProfile.fromSettings(getContext());
    }

    public final int getScreenBrightness() {
        Activity wnd = ViewFinder.findActivity(this);
        if (wnd == null) {
            // 50 is returned when there is no activity, or when the e-ink driver reports a
            // negative level.
            return 50;
        }
        if (EinkFacade.hasBrightness()) {
            int level = EinkFacade.getBrightness(wnd);
            return level >= 0 ? level : 50;
        }
        ReaderDisplaySettings settings = ReaderDisplaySettings.instanceFor(wnd);
        if (settings.extraDimming.isEnabled()) {
            if (dimming != null) {
                // This inverts the dimming formula in setScreenBrightness, so dimming 96 reads
                // back as 0 and higher values map into the range below 25.
                return ((dimming.intValue() - 96) * 25) / 159;
            }
            int minLevel = settings.minBrightnessLevel.getInt();
            Float current = DeviceUtils.readBrightness(wnd);
            float value = current == null ? 0.5f : current.floatValue();
            // Window brightness above the minimum maps into 25..100. With minimum 0 and brightness
            // 0.5 this gives about 37 + 25 = 62. An unknown brightness is treated as 0.5.
            return ((int) (((value - (0.01f * minLevel))  * 75f)
                    / (0.01f * (100 - minLevel)))) + 25;
        }
        int minLevel = settings.minBrightnessLevel.getInt();
        Float current = DeviceUtils.readBrightness(wnd);
        float value = current == null ? 0.5f : current.floatValue();
        // Without extra dimming the window brightness maps linearly onto 0..100. With minimum 10
        // and brightness 0.55 this gives about 0.45 * 100 / 0.9 = 50.
        return (int) (((value - (0.01f * minLevel)) * 100f) 
            / (0.01f * (100 - minLevel)));
    }

    public final int getScreenWarmth() {
        return EinkFacade.getWarmth(getContext());
    }

    public boolean isFooterVisible() {
        return false;
    }

    public abstract boolean isBusy();

    public abstract boolean isPageTurning();

    public final boolean isBrightnessGestureActive() {
        // True only while a swipe handler exists and is tracking, which is what makes onTouchEvent
        // route events to it.
        return brightnessGesture != null && brightnessGesture.isTracking();
    }

    public void setSystemGestureInsets(Insets insets) {
        systemGestureInsets = insets;
    }
}
