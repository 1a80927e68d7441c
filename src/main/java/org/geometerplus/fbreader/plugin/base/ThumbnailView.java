/*
 * Draws a horizontal strip of page thumbnails taken from a bitmap cache, with currentPage centered
 * and shifted sideways by scrollOffset. Touch handling turns moves beyond the touch slop into a
 * drag; updateDrag and shiftPageWindow step currentPage once half a page has scrolled past, and
 * notify the listener. A tap that stays within the slop is hit-tested against the page extents
 * recorded during the last onDraw, recenters the strip there and reports the selection. Each frame
 * also outlines the part of the reader's current page that is visible, using the reader's zoom
 * position. The cache is only assigned in onSizeChanged, so drawing and dragging rely on a size
 * change having happened first.
 */
package org.geometerplus.fbreader.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import layout.PageLayout;
import render.pages.BitmapCache;
import render.pages.BitmapTask;
import render.pages.PageBase;
import render.pages.PageHost;

import java.util.HashSet;

import org.zenvovel.md.MdThemeUtils;

public class ThumbnailView extends View implements BitmapTask.Listener {

    /**
     * X coordinate that scrollOffset is measured from during a drag. shiftPageWindow moves it by
     * one page step whenever currentPage changes, so the content under the finger stays put.
     */
    private int dragOrigin;
    /**
     * Index of the page drawn centered in the strip. setPage sets it, and shiftPageWindow steps it
     * by one while dragging.
     */
    private int currentPage = 0;
    /**
     * Pixel displacement of the centered page from the view's middle. A positive value moves pages
     * right, toward earlier pages. It is reset to 0 when a touch ends or a page is set.
     */
    private int scrollOffset = 0;
    /**
     * Percentage of the view height left empty above and below the thumbnails. With a height of
     * 100 this gives 10 px margins and an 80 px band for the bitmaps.
     */
    private int marginPercent = 10;
    private int pageSpacing = 10; // in pixels
    private Paint borderPaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Left edge and width of the reader's current page as drawn in this frame. A width of -1 means
     * that page was not drawn, so no marker is drawn either.
     */
    private int currentPageLeft = -1;
    private int currentPageWidth = -1;
    private PageListener listener;
    private boolean tapPending;  // 是否计划或进行了一次点击
    private volatile DoubleTapRunnable doubleTapTask; // 双击任务
    private volatile LongPressRunnable longPressTask; // 长按任务
    public int downX;  // 手指按下时的X坐标
    public int downY;  // 手指按下时的Y坐标
    /**
     * True once a drag origin is recorded. handleDrag records one if it is still false, and up or
     * cancel clears it.
     */
    private boolean dragEnabledFlag = false;
    private boolean secondTouchDown; // 判断是否是第二次触摸
    private boolean longPressed; // 长按元素
    private final Object dragLock = new Object();
    private boolean touchActive;

    /**
     * onPageChanged fires whenever the centered page changes, whether by drag or by tap.
     * onPageSelected fires only after a tap jumps to a page.
     */
    public interface PageListener {
        void onPageChanged(int newPage);
        void onPageSelected(int newPage);
    }

    /**
     * Screen extents of each page drawn in the last onDraw, rebuilt every frame and read by tap
     * hit-testing.
     */
    private HashSet<PageBounds> visiblePages = new HashSet<>();
    /**
     * Thumbnail bitmaps at the cropped height, recreated by onSizeChanged with this view as the
     * update listener.
     */
    private BitmapCache cache;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Moves currentPage by at most one page per call. A fast drag therefore catches up over
     * several move events, each of which calls this again.
     */
    private void shiftPageWindow(PluginView view){
        // Prevent scrolling past the start/end boundaries
        if (currentPage >= view.getPageCacheModel().getPageCount() - 1 && scrollOffset < 0) {
            scrollOffset = 0;
            return;
        } else if (currentPage <= 0 && scrollOffset > 0) {
            scrollOffset = 0;
            return;
        }
        // Check if scrolling has moved the window far enough to shift pages
        //If the current scroll offset is larger than the right-half width of the current page
        if (scrollOffset > cache.getBitmap(currentPage).getWidth() / 2 + pageSpacing / 2) {

            //Then shift the viewing window to the previous page, by decrement currentPage
            currentPage--;

            //Then in order to keep the current page in the center of the screen
            //Or keep the screen still, on corresponding views
            //We need a offset to move left, since the previous page has been center aligned
            //The page whole width is the half of current page, plus pageSpacing, plus the half of next page(in the right)
            //In other words, PageN.width/2 + pageSpacing + PageN-1.width/2
            scrollOffset -= cache.getBitmap(currentPage).getWidth() / 2 + pageSpacing + cache.getBitmap(currentPage + 1).getWidth() / 2;

            //The user drag might happens at any place in a viewing window
            //we need to keep it in the same position, but on a different view
            //In other words, when currentPage has changed
            //dragOrigin needs to add the offset so
            //the a physical location would keeps still on corresponding view port
            dragOrigin += cache.getBitmap(currentPage).getWidth() / 2 + pageSpacing + cache.getBitmap(currentPage + 1).getWidth() / 2;
            if (listener != null) {
                listener.onPageChanged(currentPage);
            }
        } else if (scrollOffset < -cache.getBitmap(currentPage).getWidth() / 2 - pageSpacing / 2){
            // Mirror of the branch above for leftward drags: the next page becomes centered, so
            // scrollOffset rises and dragOrigin falls by the center-to-center distance. For
            // example, take widths 60 then 80 with spacing 10. An offset of -36 passes the
            // threshold -35, and the new offset is -36 + 40 + 10 + 30 = 44, which stays under the
            // new threshold of 45.
            currentPage++;
            scrollOffset += cache.getBitmap(currentPage).getWidth() / 2 + pageSpacing + cache.getBitmap(currentPage - 1).getWidth() / 2;
            dragOrigin -= cache.getBitmap(currentPage).getWidth() / 2 + pageSpacing + cache.getBitmap(currentPage - 1).getWidth() / 2;
            if (listener != null) {
                listener.onPageChanged(currentPage);
            }
        }
    }
    /**
     * Outlines the region of the reader's current page that is on screen. The left and top edges
     * combine the crop shift, the zoom fixed point times (scale - 1) and the page offsets. The
     * size is the page's visible extent plus its offsets. Both are divided by the zoom scale and
     * converted to thumbnail pixels.
     */
    private void drawCurrentPageMarker(PluginView view, Canvas canvas, int left, int width) {
        PageHost host = view.getPageCacheModel();
        int curPageNo = view.getCurPageNo();
        PageBase page = host.getPage(curPageNo);

        int mar = getHeight() * marginPercent / 100;
        PluginView.Position position = view.getPosition();
        PageLayout layout = host.layouts.getLayout(curPageNo);

        // The offset from the left side of a window
        float hshift = layout.cropLeft * width / 100;
        // The visible width of the page
        int visibleWidth = Math.round(layout.widthFor(width));
        int visibleHeight = Math.round(layout.heightFor(getHeight() - mar * 2));
        float vshift = (getHeight() - mar * 2) * layout.cropTop / 100;
        // Thumbnail pixels per page pixel, used to map page offsets and the zoom fixed point into
        // strip coordinates.
        float scale = visibleWidth * 1.0F / page.getWidthPx();
        // Dividing by the zoom scale shrinks the box as the reader zooms in. At scale 2 the box is
        // about half the visible width, shifted right by half of fixedPoint.x times the thumbnail
        // scale.
        int lm = Math.round(
                (left + hshift
                        + (position.zoomState.fixedPoint.x * (position.zoomState.scale - 1)
                        - page.getLeftOffset()) * scale / (float)position.zoomState.scale));
        int rm = Math.round(
                        ((page.getLeftOffset() + page.getRightOffset()) * scale
                                + visibleWidth) / (float)position.zoomState.scale + lm);
        int ym = Math.round(
                mar + vshift
                        + (position.zoomState.fixedPoint.y * (position.zoomState.scale - 1)
                        - page.getTopOffset()) * scale
                        / (float)position.zoomState.scale);
        int ys = Math.round(
                        ((page.getTopOffset() + page.getBottomOffset()) * scale
                                + visibleHeight) / (float)position.zoomState.scale + ym);

        canvas.drawRect(lm, ym, rm + 1, ys + 1, borderPaint);
    }

    /**
     * Draws one thumbnail at x = left below the top margin and records its extent for tap
     * hit-testing. If it is the reader's current page, its position is kept for the marker. The
     * cropped borders are then greyed out with alpha-127 rectangles.
     */
    private void drawPage(PluginView view, Canvas canvas, int left, int page) {
        Bitmap bitmap = cache.getBitmap(page);
        int mar = getHeight() * marginPercent / 100;

        int cropped_h = getHeight() - mar * 2;

        Matrix m = new Matrix();
        // Only a translation is applied, so the bitmap is drawn at its own pixel size.
        m.setScale(1, 1, 0, 0);
        m.postTranslate(left, mar);
        canvas.drawBitmap(bitmap, m, null);
        // 记录可见页面的左右边界
        visiblePages.add(new PageBounds(page, left, left + bitmap.getWidth()));

        if (page == view.getCurPageNo())
        { currentPageLeft=left;
          currentPageWidth=bitmap.getWidth(); }

        // Retrieve the layout for the page
        PageLayout layout = view.getPageCacheModel().layouts.getLayout(page);

        // Determine the region of *interest*
        // We draw four rectangles around this region
        float interest_t = mar + (cropped_h * layout.cropTop) / 100;
        // Crop values are percentages of the band. For example, cropped_h 80 with cropTop 5 and
        // cropBottom 10 places the region between mar+4 and mar+72.
        float interest_b = mar + (cropped_h * (100 - layout.cropBottom)) / 100;
        float interest_l = left + (bitmap.getWidth() * layout.cropLeft) / 100;
        float interest_r = left + (bitmap.getWidth() * (100 - layout.cropRight)) / 100;
        RectF top = new RectF(left, mar, left + bitmap.getWidth(), interest_t);
        // The side strips cover only the rows between interest_t and interest_b. top and bottom
        // already span the full width, so no area is darkened twice.
        RectF middle = new RectF(left, interest_t, interest_l, interest_b);
        RectF right = new RectF(interest_r, interest_t, left + bitmap.getWidth(), interest_b);
        RectF bottom = new RectF(left, interest_b, left + bitmap.getWidth(), mar + cropped_h);

        Paint fade = new Paint();
        fade.setStyle(Paint.Style.FILL);
        fade.setARGB(127, 127, 127, 127);

        canvas.drawRect(top, fade);
        canvas.drawRect(middle, fade);
        canvas.drawRect(right, fade);
        canvas.drawRect(bottom, fade);
    }

    // Double-tap handling is currently disabled
    private boolean isDoubleTapEnabled() {
        return false;
    }

    private void onSecondTouchUp(int x, int y) {
    }

    /**
     * Under dragLock, a move either scrolls from the existing origin or, if none is set, becomes
     * the origin without scrolling. The event is always consumed.
     */
    private boolean handleDrag(PluginView view, int x, int y) {
        synchronized (dragLock) {
            if (dragEnabledFlag) {
                updateDrag(view, x);
            } else {
                startDragAt(x);
            }
        }
        return true;
    }

    private void onLongPressDrag(int x, int y) {

    }

    /**
     * Anchored at the down position rather than the current one, so the distance already moved
     * past the slop scrolls at once in the same move event.
     */
    private boolean beginDrag(int x, int y) {
        startDragAt(x);
        return true;
    }

    private boolean onSingleTapUp(int x, int y){
        return true;
    }

    private void onLongPressUp(int x, int y) {

    }

    /**
     * Clears the tap and long-press flags and posts the long-press runnable. The runnable instance
     * is reused until an up event nulls it.
     */
    private void scheduleLongPress() {
        tapPending = false;
        longPressed = false;
        if (longPressTask == null) {
            longPressTask = new LongPressRunnable();
        }
        // 延迟执行 LongPressRunnable 中的任务，这个延迟的时间是长按超时时间的两倍
        postDelayed(this.longPressTask, ViewConfiguration.getLongPressTimeout() * 2);
    }

    /**
     * scrollOffset is the finger's travel from dragOrigin. shiftPageWindow may then recenter on a
     * neighbour and move dragOrigin by the same step, so later moves continue smoothly.
     */
    private void updateDrag(PluginView view, int x) {
        scrollOffset = x - dragOrigin;
        shiftPageWindow(view);
        postInvalidate();
    }

    /**
     * Both paints use the theme's accent colour: borderPaint as a 2 px outline for the
     * current-page marker, and fillPaint for the two cursor triangles. The context must be an
     * Activity, or the cast fails.
     */
    private void initPaints() {
        // 获取屏幕的显示参数
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // 设置画笔颜色和加粗样式
        borderPaint.setColor(MdThemeUtils.resolveColorAttr(getContext(), android.R.attr.colorAccent));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);

        fillPaint.setColor(MdThemeUtils.resolveColorAttr(getContext(), android.R.attr.colorAccent));
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void startDragAt(int x){
        dragEnabledFlag = true;
        dragOrigin = x;
    }

    /**
     * The context must be a BasePluginActivity. Its reader view supplies the page model, the
     * layouts, the current page number and the zoom position used here.
     */
    private PluginView getPluginView(){
        return ((BasePluginActivity)getContext()).getReaderView();
    }

    /**
     * Called back by the cache as bitmaps change. postInvalidate lets this run off the UI thread.
     */
    @Override
    public synchronized void onCacheUpdate() {
        postInvalidate();
    }

    /**
     * Edges are inclusive, so a tap in the gap between pages or outside every page matches nothing
     * and does nothing. y is not used.
     */
    public void jumpToTappedPage(int x, int y){
        int tappedPage = -1;

        // 检查点击的X坐标落在哪一页
        for (PageBounds bounds : visiblePages) {
            if (x >= bounds.left && x <= bounds.right) {
                tappedPage = bounds.page;
            }
        }

        // 如果点击的位置在有效页码范围内，跳转到该页
        if (tappedPage != -1) {
            // 更新currentPage并重新绘制
            setPage(tappedPage);
            if (listener != null) {
                listener.onPageChanged(currentPage);
                listener.onPageSelected(currentPage);
            }
        }
    }

    /**
     * Draws two accent triangles pointing at the center from the top and bottom margins, then the
     * centered page. Pages are then added leftward and rightward until they run off screen or out
     * of pages, and the current-page marker is drawn last if that page was drawn.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas){
        PluginView view = getPluginView();
        // Reset so the marker appears only if drawPage meets the reader's page in this frame.
        currentPageWidth = -1;

        // All dimensions are quantized to integer in view coordinates
        int width = getWidth();
        int height = getHeight();
        // Margin in [pixels]
        int mar = getHeight() * marginPercent / 100;
        int navbar_height = mar;

        Path cursor = new Path();
        // Top triangle: its apex is at (width/2, mar-2) and its base runs along y=1, mar/2 wide.
        // The bottom one mirrors it.
        cursor.moveTo(width / 2, navbar_height - 2);
        cursor.lineTo(width / 2 - navbar_height / 4, 1);
        cursor.lineTo(width / 2 + navbar_height / 4, 1);
        cursor.lineTo(width / 2, navbar_height - 2);

        cursor.moveTo(width / 2, height - navbar_height + 2);
        cursor.lineTo(width / 2 - navbar_height / 4, height -1);
        cursor.lineTo(width / 2 + navbar_height / 4, height - 1);
        cursor.lineTo(width / 2, height - navbar_height + 2);
        canvas.drawPath(cursor, fillPaint);

        int pageIdx = currentPage;
        Bitmap bitmap = cache.getBitmap(pageIdx);
        // With scrollOffset 0 the centered page's middle sits at width/2. For example, width 400
        // and bitmap width 60 give left 170.
        int left = width / 2 - (bitmap.getWidth() / 2) + scrollOffset;

        visiblePages.clear();

        drawPage(view, canvas, left, pageIdx);

        // Draw the pages before the current page
        int leftPageIdx = pageIdx - 1;
        boolean leftFinished = leftPageIdx < 0;

        // left always holds the left edge for leftPageIdx. Subtracting that page's width plus
        // spacing leaves pageSpacing between it and the page drawn before it.
        if (leftPageIdx >= 0) { left -= cache.getBitmap(leftPageIdx).getWidth() + pageSpacing; }
        // Draw successive pages until we run off screen
        while(!leftFinished) {
            drawPage(view, canvas, left, leftPageIdx);
            // Update variables for next iteration
            leftPageIdx -= 1;
            if (leftPageIdx >= 0) { left -= cache.getBitmap(leftPageIdx).getWidth() + pageSpacing;}
            // Stop drawing if we are off of the view
            leftFinished = leftPageIdx < 0;
            // Stops once the next page would end left of x=0, meaning it would be fully off
            // screen.
            leftFinished |= leftPageIdx >= 0 && cache.getBitmap(leftPageIdx).getWidth() + left < 0;
        }

        // Draw the pages after the current page
        int rightPageIdx = currentPage + 1;
        // The right neighbour starts one spacing past the centered page's right edge. With width
        // 400, bitmap width 60 and spacing 10 that is 240.
        left = width / 2 + bitmap.getWidth() / 2 + pageSpacing + scrollOffset;
        boolean rightFinished = rightPageIdx >= view.getPageCacheModel().getPageCount();
        while (!rightFinished) {
            drawPage(view, canvas, left, rightPageIdx);
            // Update for the next iteartion
            left += cache.getBitmap(rightPageIdx).getWidth() + pageSpacing;
            rightPageIdx += 1;
            rightFinished = rightPageIdx >= view.getPageCacheModel().getPageCount();
            rightFinished |= left >= width; // Stop drawing if we are off of the view
        }

        // Uses the position drawPage recorded for the reader's page during this frame.
        if (currentPageWidth != -1)
        { drawCurrentPageMarker(view, canvas, currentPageLeft, currentPageWidth);}
    }

    /**
     * Width is taken as offered. Height is capped, so with a 1000 px reader and 300 px offered the
     * view is 200 px tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Extract the max heights/widths from the measure specs
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Set the max view height to 1/5th the height of the readerview
        int maxHeight = getPluginView().getHeight() / 5;
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        height =  Math.min(height, maxHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmap height without both margins: a height of 200 with marginPercent 10 gives 160.
        int cropped_h = Math.round((float)getHeight() * (100 - 2 * marginPercent) / 100);
        cache = getPluginView().getPageCacheModel().createBitmapCache(cropped_h, this);
    }

    /**
     * 通过点击跳转页面功能
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        PluginView view = getPluginView();
        // Events with more than one pointer are not consumed.
        if (event.getPointerCount() != 1) {
            return false;
        }
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A down while a delayed tap is posted cancels that tap and marks a second touch.
                // Otherwise a long press is armed and a tap becomes pending.
                if (doubleTapTask != null) {
                    removeCallbacks(doubleTapTask);
                    doubleTapTask = null;
                    secondTouchDown = true;
                } else {
                    scheduleLongPress();
                    // 设置点击未完成
                    tapPending = true;

                }
                // 有手指动作
                touchActive = true;

                // 储存点下手指的位置
                downX = x;
                downY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean isOtherAction = true;
                // Moves within the system touch slop of the down point count as jitter. Beyond it,
                // the gesture stops being a tap.
                if (Math.abs(downX - x) > slop || Math.abs(downY - y) > slop) {
                    isOtherAction = true;
                } else {
                    isOtherAction = false;
                }
                if (isOtherAction) {
                    secondTouchDown = false;
                }
                if (longPressed) {
                    onLongPressDrag(x, y);
                } else {
                    // On the first move beyond the slop, pending timers are cancelled and the drag
                    // is anchored at the down point.
                    if (tapPending && isOtherAction) {
                        // 如果移动距离超过触摸阈值，就进行拖拽
                        if (doubleTapTask != null) {
                            removeCallbacks(doubleTapTask);
                            doubleTapTask = null;
                        }
                        if (longPressTask != null) {
                            removeCallbacks(longPressTask);
                        }
                        beginDrag(downX, downY);
                        tapPending = false;
                    }
                    // Once tapPending is false every move scrolls, even if the finger returns
                    // within the slop.
                    if (!tapPending) {
                        handleDrag(view, x, y);
                    }
                }
                break;
            }
            // A release that never left the slop jumps to the touched page. After a drag, zeroing
            // scrollOffset snaps the strip back to center on whatever currentPage the drag
            // reached.
            case MotionEvent.ACTION_UP: {
                if (secondTouchDown) {
                    onSecondTouchUp(x, y);
                } else if (longPressed) {
                    onLongPressUp(x, y);
                } else {
                    if (longPressTask != null) {
                        removeCallbacks(longPressTask);
                        longPressTask = null;
                    }
                    if (tapPending) {
                        if (isDoubleTapEnabled()) {
                            if (doubleTapTask == null) {
                                doubleTapTask = new DoubleTapRunnable();
                            }
                            // 延迟执行doubleTapTask
                            postDelayed(this.doubleTapTask, (long) ViewConfiguration.getDoubleTapTimeout());
                        } else {
                            // 一次点击手指抬起后就直接跳转页面
                            jumpToTappedPage(x, y);
                        }
                    } else {
                        onSingleTapUp(x, y);
                    }
                }
                // Shared gesture state is reset for the next touch.
                dragEnabledFlag = false;
                scrollOffset = 0;
                secondTouchDown = false;
                tapPending = false;
                touchActive = false;
                postInvalidate();
                break;
            }
            // Cancel drops the gesture like an up event, but performs no tap or jump.
            case MotionEvent.ACTION_CANCEL: {
                if (longPressTask != null) {
                    removeCallbacks(longPressTask);
                    longPressTask = null;
                }
                dragEnabledFlag = false;
                scrollOffset = 0;
                secondTouchDown = false;
                tapPending = false;
                touchActive = false;
                postInvalidate();
                break;
            }
        }
        return true;
    }

    public void setListener(PageListener pl){
        listener = pl;
    }

    /**
     * Recenters the strip on page without notifying the listener, so callers report the change
     * themselves, as jumpToTappedPage does.
     */
    public void setPage(int page) {
        currentPage = page;
        scrollOffset = 0;

        HashSet<Integer> range = new HashSet<>();
        for (int i = page - 10; i <= page + 10; i++) {
            range.add(i);
        }
        postInvalidate();
    }

    // 延迟的单击处理：跳转到按下位置所在的页面
    private class DoubleTapRunnable implements Runnable {
        private DoubleTapRunnable() {
        }

        @Override
        public void run() {
            jumpToTappedPage(downX, downY);
            tapPending = false;
            doubleTapTask = null;
        }
    }

    /**
     * Runs after twice the long-press timeout. If performLongClick reports the click as handled,
     * later moves go to onLongPressDrag instead of scrolling.
     */
    private class LongPressRunnable implements Runnable {
        private LongPressRunnable() {
        }

        @Override
        public void run() {
            if (performLongClick()) {
                longPressed = true;
            }

        }
    }

    /**
     * Horizontal screen extent of one drawn page. It does not override equals or hashCode, so
     * visiblePages gets one entry per drawPage call.
     */
    private class PageBounds {
        public final int left;
        public final int right;
        public final int page;

        public PageBounds(int page, int left, int right) {
            this.left = left;
            this.right = right;
            this.page = page;
        }
    }
}
