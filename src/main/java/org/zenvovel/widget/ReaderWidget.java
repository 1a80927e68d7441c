/*
 * Abstract reading view that adds shared behaviour around subclass-drawn pages: margins from
 * settings plus window insets, a footer strip rendered through an offscreen bitmap, a page bitmap
 * cache, a loading-indicator count and touch routing. Touches go first to an active brightness or
 * warmth drag, then to a footer that claimed the gesture on ACTION_DOWN, and otherwise to the
 * scale and gesture detectors. A drag starts with beginBrightnessChange, which records the current
 * color profile. setBrightnessProgress coalesces values into one posted runnable that applies the
 * latest value, and resetAnimation flushes that value and ends the session.
 */
package org.zenvovel.widget;

import androidx.core.graphics.Insets;

import androidx.core.view.GestureDetectorCompat;

import util.ViewFinder;
import util.PageSide;
import common.TaskScheduler;
import utils.DeviceUtils;

import animation.AnimationFactory;

import toc.TocTree;

import app.reader.display.ColorProfile;
import app.reader.display.FooterSettings;
import app.reader.display.ReaderDisplaySettings;

import paging.PageTurningSettings;

import app.fonts.BrightnessController;
import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.fonts.TextPainter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.ViewParent;

import java.util.HashMap;

import org.zenvovel.book.Book;
import org.zenvovel.eink.EinkFacade;
import org.zenvovel.eink.NativeInversion;

public abstract class ReaderWidget extends View {
	/**
	 * Holds up to three page bitmaps, with spares pooled as BitmapCache describes.
	 */
	protected final BitmapCache bitmapCache = new BitmapCache(3);
	protected final Paint paint = new Paint();
	/**
	 * Null when no extra dimming is active; otherwise a gray level from 96 to 248 that
	 * setDimmingForPaint and applyDimmingFilter multiply into page colors.
	 */
	protected volatile Integer dimming;
	public Insets systemGestureInsets = null;
	private LoadingDotsView loadingIndicator;
	/**
	 * Window insets added to the margin settings; null adds nothing.
	 */
	private volatile Insets extraTextInsets;
	/**
	 * Count of showLoadingIndicator calls not yet matched by decrementBusy.
	 */
	private int busyCount;
	/**
	 * Color profile captured when a brightness or warmth drag begins. Null means no session is
	 * running, and setBrightnessProgress then ignores values.
	 */
	private ColorProfile pendingState;
	/**
	 * Built lazily by getAnimationProvider and rebuilt whenever the configured animationType
	 * changes.
	 */
	private PageAnimator animationProvider;
	private AnimationType animationType;
	/**
	 * Together with anchorOffset, limits the height that canScrollPages uses; see
	 * getAvailableHeight.
	 */
	private View anchorView;
	private int anchorOffset;
	public abstract void setPageProgress(int progress);
	public abstract void drawContent(Canvas canvas, Point viewOffset, boolean applyDimming);
	public abstract boolean hasContent();
	protected abstract boolean isPageTurnEnabled();
	public abstract boolean isZoomed();
	protected abstract void prepareSwipe();
	protected abstract void finishSwipe();
	public abstract boolean isAnimating();
	public abstract boolean isPageDrawn();
	public abstract void setPage(PageSide direction);
	public abstract void onScrollStart();
	public abstract PagesInfo createAnimator();
	public abstract HashMap getPageLinks(TocTree tree);
	public abstract BitmapCache.CacheKey getPageInfo(PageSide direction);
	protected abstract Footer getFooter();
	public abstract Book getBook();
	protected abstract void postDelayedRunnable(Runnable runnable);
	protected abstract void showProgressText(String text);
	public abstract boolean isNextPageAvailable();
	public abstract void showText(String text);
	public abstract void refresh();
	protected abstract void finishAnimation();
	public abstract void setTouchPoint(Point point);
	public abstract TocTree getPageModel();
	protected abstract GestureHandler createGestureHandler();
	public abstract Integer getBrightness();
    /**
     * -1 when idle; otherwise the latest clamped drag value still waiting to be applied.
     */
    private int pendingProgress;
    private final Runnable applyPendingRunnable;
    private final Runnable progressRunnable;
    private TouchScrollHandler touchHandler;
    /**
     * Redraws the footer when the clock changes; it is registered only through
     * setListeningForClockChanges.
     */
    private final BroadcastReceiver clockReceiver;
    private boolean listeningForClock;
    /**
     * -1 when nothing is saved; otherwise the layer type in use before the curl animation switched
     * to a software layer.
     */
    private int savedLayerType;
    /**
     * Offscreen footer image, reused across frames while the width and footer height stay the
     * same.
     */
    private Bitmap footerBitmap;
    private Integer batteryLevel;
    private boolean inWarmthMode;
    /**
     * Level last applied successfully, or read when the drag began; it is shown again when
     * applying a new value fails.
     */
    private int lastLevel;
    private final GestureHandler gestureHandler;
    private final GestureDetectorCompat flingDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Footer that claimed the current gesture on ACTION_DOWN and receives the rest of it.
     */
    private Footer activeFooter;

    /**
     * Margin setting plus the window inset for that edge; for example, a top margin of 20 and an
     * inset of 48 give 68. The other three edges follow the same rule.
     */
    public int getTopInset()
    {
        // Read once into a local so the null check and the field read see the same object, even if
        // setExtraTextInsets replaces it.
        Insets androidInsets = this.extraTextInsets;
        return ReaderDisplaySettings.instanceFor(getContext()).topMargin.getInt() + (androidInsets != null ? androidInsets.top : 0);
    }

    public int getBottomInset()
    {
        Insets androidInsets = this.extraTextInsets;
        return ReaderDisplaySettings.instanceFor(getContext()).bottomMargin.getInt() + (androidInsets != null ? androidInsets.bottom : 0);
    }

    public int getLeftInset()
    {
        Insets androidInsets = this.extraTextInsets;
        return ReaderDisplaySettings.instanceFor(getContext()).leftMargin.getInt() + (androidInsets != null ? androidInsets.left : 0);
    }

    public int getRightInset()
    {
        Insets androidInsets = this.extraTextInsets;
        return ReaderDisplaySettings.instanceFor(getContext()).rightMargin.getInt() + (androidInsets != null ? androidInsets.right : 0);
    }

    /**
     * Defers applying the pending value to the view's message queue.
     */
    private void schedulePending()
    {
        this.post(this.applyPendingRunnable);
    }

    /**
     * Null before the first footer draw and after any draw with no footer.
     */
    static Bitmap getFooterBitmap(ReaderWidget readerwidget)
    {
        return readerwidget.footerBitmap;
    }


    public ReaderWidget(Context context, AttributeSet attrset)
    {
        super(context, attrset);
        // Starts idle so that the first setBrightnessProgress posts progressRunnable.
        pendingProgress = -1;
        applyPendingRunnable = () -> applyPendingProgress();
        // Runs on the next animation frame and posts the real apply to the message queue, so
        // values arriving in between still land in pendingProgress.
        progressRunnable = () -> {
            schedulePending();
        };
        clockReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Invalidates only the footer strip, sized by the last footer bitmap; before
                // drawFooter creates one, nothing is redrawn.
                if (footerBitmap != null) {
                    invalidate(0, getHeight() - footerBitmap.getHeight(), getWidth(), getHeight());
                }
            }
        };
        savedLayerType = -1;
        // Called while this constructor runs, before any subclass field initializers; both
        // detectors share this one handler.
        gestureHandler = createGestureHandler();
        flingDetector = new GestureDetectorCompat(context, gestureHandler);
        scaleDetector = new ScaleGestureDetector(context, gestureHandler);
    }

    /**
     * Returns false without an activity, or when the e-ink brightness call fails, and leaves the
     * setting untouched in both cases. Otherwise, with extra dimming enabled, levels under 25
     * darken the page through the paint filter (for example, 10 gives 10 * 159 / 25 + 96 = 159),
     * and levels of 25 or more clear it. System brightness is set either way, then the level is
     * saved on the profile from getCurrentSettings.
     */
    private boolean applyBrightness(int progress)
    {
        Activity activity = ViewFinder.findActivity(this);
        if (activity == null)
        {
            return false;
        }
        if (EinkFacade.hasBrightness())
        {
            if (!EinkFacade.setBrightness(activity, progress))
            {
                return false;
            }
        } else {
            ReaderDisplaySettings repo = ReaderDisplaySettings.instanceFor(activity);
            if (repo.extraDimming.isEnabled()) {
                Integer oldDimming = dimming;
                // below 25% the screen is darkened by a paint filter instead
                if (progress >= 25) {
                    dimming = null;
                } else {
                    dimming = Math.max(progress, 0) * 159 / 25 + 96;
                }
                if (oldDimming != dimming) {
                    setDimmingForPaint(paint);
                    postInvalidate();
                }
            }
            DeviceUtils.setScreenBrightness(activity, BrightnessController.computeBrightness(activity, progress));
        }

        getCurrentSettings().screenBrightnessLevel.setInt(progress);
        return true;
    }

    /**
     * Consumes pendingProgress once. The value is applied only if the profile is the same object
     * captured at drag start and adjustment is still allowed. If applying fails, the last good
     * level is shown again, or the text is cleared when lastLevel is negative. If the profile
     * changed, the session ends and the text is cleared.
     */
    private void applyPendingProgress()
    {
        if (pendingProgress < 0)
        {
            return;
        }
        int progress = pendingProgress;
        pendingProgress = -1;

        ColorProfile styleAtGesture = pendingState;
        ColorProfile currentStyle = getCurrentSettings();
        if (styleAtGesture == currentStyle && ReaderDisplaySettings.instanceFor(getContext()).allowBrightnessAdjustment.isEnabled()) {
            boolean ok = inWarmthMode ? applyWarmth(progress) : applyBrightness(progress);
            if (ok) {
                lastLevel = progress;
                return;
            }
            showProgressText(lastLevel >= 0 ? lastLevel + "%" : null);
            return;
        }

        pendingState = null;
        showProgressText(null);
    }

    private boolean applyWarmth(int level) {
        Context context = getContext();
        if (!EinkFacade.setWarmth(context, level)) {
            return false;
        }
        getCurrentSettings().screenWarmthLevel.setInt(level);
        return true;
    }

    /**
     * Dismisses both the footer that held the gesture and the current footer, then lets the parent
     * intercept touches again.
     */
    private void resetTouchState()
    {
        if (activeFooter != null)
        {
            activeFooter.dismiss();
        }
        activeFooter = null;
        Footer footer = getFooter();
        if (footer != null)
        {
            footer.dismiss();
        }
        ViewParent parent = getParent();
        if (parent != null)
        {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    private void cancelTouchHandler()
    {
        if (touchHandler != null)
        {
            touchHandler.reset();
        }
    }

    /**
     * Limits a brightness value to the range minBrightnessLevel to 100; with a minimum of 5, -3
     * becomes 5 and 130 becomes 100.
     */
    private int clampProgress(int progress)
    {
        return Math.max(ReaderDisplaySettings.instanceFor(getContext()).minBrightnessLevel.getInt(), Math.min(100, progress));
    }

    public FooterSettings getBaseStyle()
    {
        return FooterSettings.get(getContext(), "Base");
    }

    public final boolean isLoading()
    {
        return busyCount > 0;
    }

    public final boolean isTouchHandlerActive()
    {
        return touchHandler != null && touchHandler.isTracking();
    }

    /**
     * Returns early while other loads remain; after two shows, the first call leaves 1. A call at
     * zero, or one that reaches zero, goes on to the indicator step. With page turning and a
     * footer it only invalidates, so drawFooter can hide the indicator; otherwise it hides the
     * indicator now.
     */
    public void decrementBusy()
    {
        if (busyCount > 0)
        {
            busyCount--;
            if (busyCount > 0)
            {
                return;
            }
        }
        if (isIndicatorVisible())
        {
            if (isPageTurnEnabled() && getFooter() != null)
            {
                invalidate();
                return;
            } else {
                hideLoadingIndicator();
                return;
            }
        }
    }

    public boolean isTurnable()
    {
        return false;
    }


    private void setListeningForClockChanges(boolean newState)
    {
        // Registering and unregistering only on a real state change keeps the receiver from being
        // registered twice or unregistered while not registered.
        if (newState == listeningForClock)
        {
            return;
        }
        if (newState)
        {
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.TIME_SET");
            filter.addAction("android.intent.action.TIMEZONE_CHANGED");
            getContext().registerReceiver(clockReceiver, filter, 4);
        } else {
            getContext().unregisterReceiver(clockReceiver);
        }
        listeningForClock = newState;
    }

    /**
     * Space from the anchor's top to its parent's bottom padding, less anchorOffset; a parent 1000
     * high with padding 20, anchor top 300 and offset 80 gives 600. Falls back to the view's own
     * height when there is no anchor, when the parent is not a View, or when the space is not
     * positive.
     */
    private int getAvailableHeight()
    {
        View anchor = anchorView;
        if (anchor != null && anchor.getParent() instanceof View)
        {
            View parent = (View)anchor.getParent();
            int space = (parent.getHeight() - parent.getPaddingBottom() - anchor.getTop()) - anchorOffset;
            if (space > 0)
            {
                return space;
            }
        }
        return getHeight();
    }

    private void hideLoadingIndicator()
    {
        // Hides the indicator only once busyCount is zero; 8 is View.GONE.
        if (!isLoading() && isIndicatorVisible())
        {
            loadingIndicator.setVisibility(8);
        }
    }


    public final boolean isIndicatorVisible() {
        return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
    }

    public final boolean isSystemBrightnessSupported() {
        return EinkFacade.hasWarmth(getContext());
    }

    public final boolean handleBrightnessTouch(MotionEvent event) {
        if (touchHandler == null) {
            // Built on first use. The drag's start value comes from beginBrightnessChange, with
            // the vertical flag selecting warmth. Every drag needs brightness adjustment enabled,
            // and vertical drags also need isSystemBrightnessSupported. Stopping a drag ends the
            // session through resetAnimation.
            touchHandler = new TouchScrollHandler(new TouchScrollHandler.ScrollHost() {
                @Override public int computeStartValue(boolean vertical) {
                    return beginBrightnessChange(vertical);
                }

                @Override public boolean canScroll(boolean vertical) {
                    return ReaderDisplaySettings.instanceFor(getContext()).allowBrightnessAdjustment.isEnabled()
                            && (!vertical || isSystemBrightnessSupported());
                }

                @Override public void stopScroll() {
                    resetAnimation();
                }

                @Override public void applyValue(boolean vertical, int value) {
                    setBrightnessProgress(value);
                }
            });
        }

        touchHandler.onTouchEvent(event, getWidth(), getHeight(),
                ViewConfiguration.get(getContext()).getScaledTouchSlop());
        // Always consumes the event.
        return true;
    }

    public final void setBrightnessProgress(int progress)
    {
        // Ignored until beginBrightnessChange has started a session.
        if (pendingState == null)
        {
            return;
        }
        int clamped;
        // Warmth is clamped to 0 to 100, and brightness goes through clampProgress.
        if (inWarmthMode) {
            clamped = Math.max(0, Math.min(100, progress));
        } else {
            clamped = clampProgress(progress);
        }
        showProgressText(clamped + "%");
        boolean wasIdle = pendingProgress < 0;
        pendingProgress = clamped;
        // Only the first value after idle posts progressRunnable; later values overwrite
        // pendingProgress, so 40, 42 and 45 arriving before the frame are applied once, as 45.
        if (wasIdle) {
            postOnAnimation(progressRunnable);
        }
    }

    protected final ReaderDisplaySettings.IndicatorType getFooterMode() {
        return ReaderDisplaySettings.instanceFor(getContext()).getIndicatorType();
    }

    @Override public void draw(Canvas canvas) {
        // The footer overlay is drawn after the view's own content so it sits on top.
        super.draw(canvas);
        Footer footer = getFooter();
        if (footer != null) {
            footer.drawOverlay(canvas);
        }
    }

    public void invalidateLater() {
        postInvalidate();
    }

    public void resetBitmapCache() {
        bitmapCache.invalidateAll();
    }


    /**
     * Rebuilds the animator when the configured type differs from the cached one. Switching to
     * curl saves the current layer type and sets layer type 1, View.LAYER_TYPE_SOFTWARE. Switching
     * away restores the saved type once and resets the marker to -1.
     */
    protected PageAnimator getAnimationProvider()
    {
        AnimationType requiredType = getAnimationType();
        if (animationProvider == null || animationType != requiredType)
        {
            animationType = requiredType;
            animationProvider = AnimationFactory.create(this, requiredType);
            if (requiredType == AnimationType.curl)
            {
                savedLayerType = getLayerType();
                setLayerType(1, null);
            } else {
                int layerType = savedLayerType;
                if (layerType != -1)
                {
                    setLayerType(layerType, null);
                    savedLayerType = -1;
                }
            }
        }
        return animationProvider;
    }

    protected AnimationType getAnimationType()
    {
        return (AnimationType) PageTurningSettings.get(getContext()).animation.getEnum();
    }

    public Integer getBatteryLevel()
    {
        return batteryLevel;
    }

    /**
     * Height left for page text; 1920 minus a 60-pixel footer gives 1860.
     */
    public final int getMainAreaHeight()
    {
        int totalHeight = getHeight();
        Footer footer = getFooter();
        return footer != null ? totalHeight - footer.getHeight() : totalHeight;
    }

    /**
     * Inverse of the mapping in applyBrightness. Returns 50 without an activity or when the e-ink
     * reading is negative, and treats a missing system value as 0.5. Without extra dimming, a
     * minimum of 10 and a system value of 0.55 give (0.55 - 0.1) * 100 / 0.9 = 50. With dimming
     * active, 159 gives 25 * 63 / 159 = 9. With dimming enabled but not active, the same 0.55 maps
     * into the range 25 to 100 as 25 + 37 = 62.
     */
    public final int getScreenBrightness() {
        Activity activity = ViewFinder.findActivity(this);
        if (activity == null) {
            return 50;
        }
        if (EinkFacade.hasBrightness()) {
            int level = EinkFacade.getBrightness(activity);
            return level >= 0 ? level : 50;
        }

        ReaderDisplaySettings appSettings = ReaderDisplaySettings.instanceFor(activity);
        if (!appSettings.extraDimming.isEnabled()) {
            int minLevel = appSettings.minBrightnessLevel.getInt();
            Float brightness = DeviceUtils.readBrightness(activity);
            return (int)((((brightness == null ? 0.5f : brightness) - 0.01f * minLevel) * 100.0f)
                    / (0.01f * (100 - minLevel)));
        }

        if (dimming != null) {
            return 25 * (dimming - 96) / 159;
        }

        int minLevel = appSettings.minBrightnessLevel.getInt();
        Float brightness = DeviceUtils.readBrightness(activity);
        return 25 + (int)((((brightness == null ? 0.5f : brightness) - 0.01f * minLevel) * 75.0f)
                / (0.01f * (100 - minLevel)));
    }

    public final int getScreenWarmth() {
        return EinkFacade.getWarmth(getContext());
    }

    public boolean supportsFooterSwipe()
    {
        return false;
    }

    /**
     * Ends any earlier session first so its pending value is flushed. Then it captures the
     * profile, the mode and the current level; that level becomes the drag's start value and the
     * fallback lastLevel.
     */
    public final int beginBrightnessChange(boolean warmth) {
        if (pendingState != null) {
            resetAnimation();
        }
        pendingState = getCurrentSettings();
        inWarmthMode = warmth;
        int level = warmth ? getScreenWarmth() : getScreenBrightness();
        lastLevel = level;
        return level;
    }

    public void setAnchor(View view, int offset)
    {
        anchorView = view;
        anchorOffset = offset;
    }

    /**
     * Gray starts at alpha + 145 and is scaled by dimming / 255 when dimming is active; alpha 50
     * and dimming 159 give 195 * 159 / 255 = 121. Gray fits a color channel's 0 to 255 range for
     * alpha from -145 to 110.
     */
    public void applyDimmingFilter(Paint paint, int alpha) {
        int gray = alpha + 145;
        Integer dimming = this.dimming;
        if (dimming != null) {
            gray = gray * dimming / 255;
        }
        paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(gray, gray, gray), PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Applies immediately, with no drag session and no coalescing; the label appears only when the
     * level was applied.
     */
    public final void setBrightnessLevel(int value, boolean showLabel) {
        int clamped = clampProgress(value);
        if (applyBrightness(clamped) && showLabel) {
            showProgressText(clamped + "%");
        }
    }

    /**
     * With native inversion on, returns ColorProfile.current; otherwise returns the profile that
     * getDefaultSettings builds from settings.
     */
    public final ColorProfile getCurrentSettings() {
        return NativeInversion.isInverted() ? ColorProfile.current(getContext()) : getDefaultSettings();
    }

    public PagesInfo getAnimator() {
        PagesInfo page = createAnimator();
        return page;
    }

    public final void showMessage(int resId) {
        showText(getContext().getString(resId));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TaskScheduler.getInstance().resume();
    }

    /**
     * Tears down in order: abandons any drag, flushes and ends a brightness session, dismisses
     * footers, stops clock updates, and pauses the scheduler that onAttachedToWindow resumed.
     */
    @Override protected void onDetachedFromWindow() {
        cancelTouchHandler();
        if (pendingState != null) {
            resetAnimation();
        }
        resetTouchState();
        setListeningForClockChanges(false);
        TaskScheduler.getInstance().pause();
        super.onDetachedFromWindow();
    }

    @Override public boolean onHoverEvent(MotionEvent event) {
        Footer footer = getFooter();
        if (footer != null && footer.onHover(event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    /**
     * A size change abandons touch state and finishes any page animation, since both were laid out
     * for the old size.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        cancelTouchHandler();
        resetTouchState();
        getAnimationProvider().onAnimationFinished();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN (0) resets the drag tracker so every gesture starts fresh; later events go
        // to the drag while it is tracking.
        if (event.getActionMasked() == 0) {
            cancelTouchHandler();
        } else if (isTouchHandlerActive()) {
            return handleBrightnessTouch(event);
        }

        // stylus events with vendor-specific action codes are replayed as plain touch actions
        if (event.getToolType(0) == 2) {
            int mapped;
            // Tool type 2 is TOOL_TYPE_STYLUS, and the mapped values 0 to 3 are ACTION_DOWN,
            // ACTION_UP, ACTION_MOVE and ACTION_CANCEL.
            switch (event.getAction()) {
                case 211:
                    mapped = 0;
                    break;
                case 212:
                    mapped = 1;
                    break;
                case 213:
                    mapped = 2;
                    break;
                case 214:
                    mapped = 3;
                    break;
                default:
                    mapped = event.getAction();
                    break;
            }
            if (mapped != event.getAction()) {
                // A copy carries the mapped action through this method again, so it takes the
                // normal paths. The copy is recycled in finally, even when handling throws.
                MotionEvent pointerEvent = MotionEvent.obtain(event);
                pointerEvent.setAction(mapped);
                try {
                    return onTouchEvent(pointerEvent);
                } finally {
                    pointerEvent.recycle();
                }
            }
        }

        Footer footer = getFooter();
        // A claimed footer keeps the whole gesture; if getFooter now returns a different footer,
        // the old one is dismissed instead. ACTION_UP (1) or ACTION_CANCEL (3) releases the claim
        // and lets the parent intercept again.
        if (activeFooter != null) {
            if (activeFooter == footer) {
                footer.onTouch(event);
            } else {
                activeFooter.dismiss();
            }
            if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                activeFooter = null;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return true;
        }

        // A footer can claim a gesture only on ACTION_DOWN, while no page animation is moving, and
        // only if its onTouch accepts the event. The parent is then blocked from intercepting.
        if (footer != null && event.getActionMasked() == 0
                && getAnimationProvider().getMovementType() == PageAnimator.Movement.noMovement
                && footer.onTouch(event)) {
            activeFooter = footer;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        // The scale detector sees every event. While it is scaling, the gesture detector is
        // skipped, and handleTouch receives only events the gesture detector did not consume.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress() && !flingDetector.onTouchEvent(event)) {
            gestureHandler.handleTouch(event);
        }
        return true;
    }

    /**
     * A hidden view stops clock updates. Becoming visible triggers a redraw, and that draw's
     * drawFooter decides whether to listen again.
     */
    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == View.VISIBLE) {
            invalidate();
        } else {
            setListeningForClockChanges(false);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus ends any drag or brightness session, just as detaching does.
        if (!hasWindowFocus) {
            cancelTouchHandler();
            if (pendingState != null) {
                resetAnimation();
            }
            resetTouchState();
            return;
        }

        // When the listening state differs from what the footer needs, a redraw lets drawFooter
        // correct it.
        boolean shouldListen = getFooter() != null && getBaseStyle().isClockShown();
        if (listeningForClock != shouldListen) {
            invalidate();
        }
    }

    /**
     * Pauses and resumes the task scheduler with window visibility, and stops clock updates while
     * the window is hidden.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            TaskScheduler.getInstance().resume();
            invalidate();
        } else {
            setListeningForClockChanges(false);
            TaskScheduler.getInstance().pause();
        }
    }

    public final void resetAnimation() {
        // Both runnables are removed so nothing applies later, then the pending value is applied
        // now. applyPendingProgress compares pendingState with the current profile, so
        // pendingState is cleared only afterwards.
        removeCallbacks(progressRunnable);
        removeCallbacks(applyPendingRunnable);
        applyPendingProgress();
        pendingState = null;
        EinkFacade.init(getContext());
    }

    protected final void drawAnimation(Canvas canvas) {
        PageAnimator animator = getAnimationProvider();
        animator.drawAnimation(canvas);
    }

    protected final boolean drawFooter(Canvas canvas, PageAnimator animator) {
        Footer footer = getFooter();
        // Clock listening is re-evaluated on every footer draw. It stays on only with a footer
        // whose base style shows the clock, while both the window and the view are visible.
        setListeningForClockChanges(footer != null && getBaseStyle().isClockShown()
                && getWindowVisibility() == View.VISIBLE && isShown());
        // Without a footer, the cached bitmap is dropped, the indicator hidden and true returned.
        if (footer == null) {
            footerBitmap = null;
            hideLoadingIndicator();
            return true;
        }

        int width = getWidth();
        int footerHeight = footer.getHeight();
        // The bitmap is reused while the width and footer height match, and it is erased to
        // transparent each frame before the footer draws into it.
        if (footerBitmap != null && (footerBitmap.getWidth() != width
                || footerBitmap.getHeight() != footerHeight)) {
            footerBitmap = null;
        }
        if (footerBitmap == null) {
            footerBitmap = Bitmap.createBitmap(width, footerHeight, Bitmap.Config.ARGB_8888);
        }

        footerBitmap.eraseColor(0);
        int footerTop = getHeight() - footerHeight;
        // The footer draws at its bitmap's origin; the render size carries the full view size and
        // the footer's top offset.
        boolean dimmed = footer.drawIn(new Canvas(footerBitmap), new PageRenderer(
                getContext(),
                new PageRenderer.RenderSize(width, getHeight(), width, footerHeight, 0, footerTop),
                0));

        // With an animator, the footer is drawn through drawSlide after resetState; otherwise it
        // is drawn straight at the bottom.
        if (animator != null) {
            animator.resetState();
            animator.drawSlide(canvas, footerBitmap, footerTop);
        } else {
            canvas.drawBitmap(footerBitmap, 0.0F, footerTop, paint);
        }

        // A true result from drawIn hides the loading indicator and is returned to the caller.
        if (dimmed) {
            hideLoadingIndicator();
        }
        return dimmed;
    }

    /**
     * Fills only the background, over the full view, using the default profile.
     */
    protected void drawPage(Canvas canvas) {
        PageRenderer context = new PageRenderer(
                getContext(),
                new PageRenderer.RenderSize(getWidth(), getHeight(), getWidth(), getHeight(), 0, 0),
                0);
        context.drawBackground(canvas, getDefaultSettings());
    }

    public ColorProfile getDefaultSettings() {
        return ColorProfile.fromSettings(getContext());
    }

    /**
     * Render region covering the view minus the footer strip.
     */
    public final PageRenderer createFullSizeRegion()
    {
        return new PageRenderer(getContext(), new PageRenderer.RenderSize(getWidth(), getHeight(), getWidth(), getMainAreaHeight(), 0, 0), 0);
    }

    public final TextPainter createMainAreaRegion()
    {
        return new TextPainter(getContext(), new PageRenderer.RenderSize(getWidth(), getHeight(), getWidth(), getMainAreaHeight(), 0, 0), 0);
    }

    /**
     * Without an indicator, nothing is counted or shown.
     */
    public void showLoadingIndicator() {
        if (loadingIndicator == null) {
            return;
        }
        busyCount++;
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    public void clearMessage() {
        showProgressText(null);
    }

    /**
     * Decides from the two-column setting. Horizontal requires the width to exceed the available
     * height, so 1200 wide with 800 available gives true. Vertical requires the opposite, both
     * always allows, and any other mode does not.
     */
    public boolean canScrollPages() {
        switch ((ReaderDisplaySettings.TwoColumnMode) ReaderDisplaySettings.instanceFor(getContext()).twoColumnView.getEnum()) {
            case horizontal:
                return getWidth() > getAvailableHeight();
            case vertical:
                return getWidth() <= getAvailableHeight();
            case both:
                return true;
            default:
                return false;
        }
    }

    public void setBatteryLevel(int level) {
        // The first report always counts as a change. A redraw follows only in footer indicator
        // mode, when the base style displays a battery indicator for this level.
        if (batteryLevel == null || level != batteryLevel) {
            batteryLevel = level;
            if (getFooterMode() == ReaderDisplaySettings.IndicatorType.footer
                    && getBaseStyle().batteryIndicatorType(level) != FooterSettings.IndicatorDisplay.none) {
                postInvalidate();
            }
        }
    }

    public final void setColorProfileName(String name) {
        ReaderDisplaySettings.instanceFor(getContext()).colorProfileName.setString(name);
    }

    /**
     * Null dimming clears the filter; otherwise each channel is multiplied by dimming / 255, so
     * 159 keeps about 62 percent.
     */
    public void setDimmingForPaint(Paint paint) {
        Integer dimming = this.dimming;
        if (dimming != null) {
            paint.setColorFilter(new PorterDuffColorFilter(
                    Color.rgb(dimming, dimming, dimming), PorterDuff.Mode.MULTIPLY));
        } else {
            paint.setColorFilter(null);
        }
    }

    public void setExtraTextInsets(Insets insets)
    {
        // Handles null on either side and redraws only on a real change.
        if (insets == null ? extraTextInsets != null : !insets.equals(extraTextInsets)) {
            extraTextInsets = insets;
            invalidateLater();
        }
    }

    public final void setLoadingIndicator(LoadingDotsView indicator) {
        loadingIndicator = indicator;
        // The indicator is told about this widget at once, so it must be non-null.
        loadingIndicator.setWidget(this);
    }

    public void setSystemGestureInsets(Insets insets) {
        systemGestureInsets = insets;
    }

}
