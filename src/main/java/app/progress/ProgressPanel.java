/*
 * Draws the reading footer with a horizontal progress bar, TOC tick marks and a round thumb, and
 * lets a stylus drag the thumb or tap the bar to jump to a page. drawIn lays out the footer text
 * through FooterLayout, fits the bar into the span it leaves, and records the bar geometry,
 * position, view size and book. onTouch, onHover and drawOverlay use that record only while
 * isCacheValid confirms it still matches the view. While a drag or hover is active, currentPage
 * holds the previewed page; drawOverlay shows it in a label above the footer with the title of the
 * last mark at or before it, and lifting the stylus calls setPageIndex. getHeight chooses one or
 * two footer lines through footerCollides.
 */
package app.progress;

import app.fonts.FontManager;
import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.util.MediaControls;
import app.reader.display.ColorProfile;
import app.reader.display.FooterSettings;
import toc.TocTree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Iterator;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.widget.PageView;

public abstract class ProgressPanel extends ProgressOverlay {
    /**
     * Bar ends, in footer canvas x coordinates, from the last drawIn that laid out a bar.
     */
    private int barLeft;
    private int barRight;
    private int centerY;
    private PagesInfo lastPosition;
    /**
     * Horizontal distance from the touch point to the thumb centre when the thumb was grabbed, so
     * the thumb does not jump to the finger.
     */
    private float thumbOffset;
    private float touchX;
    /**
     * touchY is kept in view coordinates, not shifted by the main area height, because movedBeyond
     * compares it with raw event y values.
     */
    private float touchY;
    private int viewHeight;
    private int viewWidth;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    private final Paint paint = new Paint(1);
    private final TextPaint textPaint = new TextPaint(1);
    private final RectF trackRect = new RectF();
    /**
     * Previewed page during a drag or hover; 0 means no preview and hides the overlay label.
     */
    private int currentPage;
    private boolean dragging;
    /**
     * Set while a stylus hovers over the thumb; the thumb is then drawn enlarged.
     */
    private boolean highlighted;
    /**
     * Sticky within a gesture: once the horizontal move exceeds the touch slop, a thumb drag
     * starts updating currentPage.
     */
    private boolean movedBeyondSlop;
    private boolean touchingThumb;
    private Book lastBook;
    private FooterLayout.FooterMetrics cachedMetrics;

    public ProgressPanel(PageView pageView) {
        super(pageView);
        MediaControls.configurePaint(this.textPaint);
        MediaControls.configurePaint(this.paint);
    }

    /**
     * The bar geometry from the last drawIn is usable only if the view size, book and position
     * are unchanged and a track was laid out. Touch code relies on this before reading
     * lastPosition.
     */
    private boolean isCacheValid() {
        PagesInfo currentOffset = this.view.getScroller();
        // Position is compared by current and total, not by identity; before the first bar is laid
        // out lastPosition is null, so this is false.
        if (this.lastPosition != null && currentOffset != null && this.viewWidth == this.view.getWidth() && this.viewHeight == this.view.getHeight() && this.lastBook == this.view.getBook() && this.lastPosition.current == currentOffset.current && this.lastPosition.total == currentOffset.total && !this.trackRect.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Invalidates only on a real change, to avoid needless redraws.
     */
    private void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            this.view.invalidate();
        }
    }

    private boolean isOverThumb(float x, float y) {
        // Inside the track and within 12 dp horizontally of the thumb centre at the recorded
        // current page.
        return this.trackRect.contains(x, y) && Math.abs(x - pageToX(this.lastPosition.current)) <= this.view.getResources().getDisplayMetrics().density * 12.0f;
    }

    /**
     * Rebuilds the metrics when the font family, bold flag, size or FontManager generation differs
     * from the cached one; otherwise the cached instance is reused.
     */
    private FooterLayout.FooterMetrics metricsFor(FooterSettings footerSettings, int fontSize) {
        String fontFamily =
                footerSettings.footerFont.getString();
        boolean bold = footerSettings.footerBold.isEnabled();
        long generation = FontManager.getInstance(this.view.getContext()).getGeneration();
        FooterLayout.FooterMetrics footerMetrics = this.cachedMetrics;
        if (footerMetrics == null || footerMetrics.fontSize != fontSize || footerMetrics.showTitle != bold || !footerMetrics.key.equals(fontFamily) || footerMetrics.stamp != generation) {
            this.cachedMetrics = new FooterLayout.FooterMetrics(this.view.getContext(), fontFamily, bold, fontSize, generation);
        }
        return this.cachedMetrics;
    }

    private boolean movedBeyond(MotionEvent motionEvent, int slop) {
        // Checks every historical sample and then the current point (i equal to the history size),
        // so a move that went out and came back within one event still counts.
        for (int i = 0; i <= motionEvent.getHistorySize(); i++) {
            float historicalX =
                    i < motionEvent.getHistorySize() ? motionEvent.getHistoricalX(i) : motionEvent.getX();
            float historicalY =
                    i < motionEvent.getHistorySize() ? motionEvent.getHistoricalY(i) : motionEvent.getY();
            float dx = historicalX - this.touchX;
            float dy = historicalY - this.touchY;
            float limit = slop;
            // Squared distances are compared, which avoids a square root.
            if ((dx * dx) + (dy * dy) > limit * limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps x to a page clamped to 1..total; with barLeft 100, barRight 500 and total 200, x = 300
     * gives 200 * 200 / 400 = 100. lastPosition must be set, which callers check through
     * isCacheValid.
     */
    private int pageAt(float x) {
        int total = this.lastPosition.total;
        return Math.max(
                1,
                Math.min(
                        total,
                        Math.round((
                                ((x - this.barLeft) * total) / (this.barRight - this.barLeft)))));
    }

    /**
     * Inverse of pageAt without clamping: page 100 of 200 on a bar from 100 to 500 gives x = 300.
     */
    private float pageToX(int page) {
        return this.barLeft + ((
                (float) (this.barRight - this.barLeft) * page) / this.lastPosition.total);
    }

    private void setCurrentPage(int page) {
        if (this.currentPage != page) {
            this.currentPage = page;
            this.view.invalidate();
        }
    }

    /**
     * Adds a fifth of the size, at least 1, above and below: 20 gives 28, 3 gives 5.
     */
    private static int paddedSize(int size) {
        return size + (Math.max(1, size / 5) * 2);
    }

    /**
     * True when the footer needs two lines: never in single-line mode, always in two-line mode
     * when any item is shown, and in automatic mode only when the measured texts leave too little
     * room for the bar.
     */
    private boolean footerCollides(FooterSettings footerSettings, int fontSize) {
        FooterSettings.FooterLayout layoutMode =
                (FooterSettings.FooterLayout)
                        footerSettings.footerLayout.getEnum();
        boolean collides = false;
        if (layoutMode == FooterSettings.FooterLayout.singleLine) {
            return false;
        }
        boolean clockShown = footerSettings.isClockShown();
        FooterSettings.IndicatorDisplay indicatorDisplay =
                footerSettings.batteryIndicatorType(this.view.getBatteryLevel());
        boolean showsPages = footerSettings.showsPages();
        boolean showsPercentage = footerSettings.showsPercentage();
        if (layoutMode != FooterSettings.FooterLayout.twoLines) {
            // automatic mode: two lines when the texts leave too little room for the bar
            if (clockShown && (indicatorDisplay.showPercentage || showsPages || showsPercentage)) {
                PagesInfo position = this.view.getScroller();
                // Measuring is skipped when the percentage is the only item beside the clock and
                // total is 0, because FooterLayout then shows no percentage text.
                if (indicatorDisplay.showPercentage || showsPages || position == null || position.total > 0) {
                    int required = metricsFor(footerSettings, fontSize).measure(position, showsPages, showsPercentage, indicatorDisplay);
                    // Free width mirrors the left and right edges computed in drawIn: the view
                    // width minus both insets and the extra margin on each side.
                    int width = ((this.view.getWidth() - this.view.getTopInset()) - this.view.getRightInset()) - (footerSettings.footerExtraMargin.getInt() * 2);
                    // The bar needs at least max(half the width, 144 dp). With width 1080, density
                    // 3 and required 600: 480 < max(540, 432), so two lines are used.
                    if (width - required < Math.max(width / 2.0f, 144.0f * this.view.getResources().getDisplayMetrics().density)) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (clockShown || indicatorDisplay != FooterSettings.IndicatorDisplay.none || showsPages || showsPercentage) {
            collides = true;
        }
        return collides;
    }

    @Override
    public void dismiss() {
        this.dragging = false;
        this.touchingThumb = false;
        this.movedBeyondSlop = false;
        setHighlighted(false);
        setCurrentPage(0);
    }

    @Override
    public int getHeight() {
        FooterSettings baseStyleProfile = this.view.getBaseStyleProfile();
        int footerHeight = baseStyleProfile.footerHeight.getInt();
        // One or two padded lines plus the bottom margin: footerHeight 20 on two lines gives 2 *
        // 28 = 56, plus the margin.
        return ((footerCollides(baseStyleProfile, footerHeight) ? 2 : 1) * paddedSize(footerHeight)) + baseStyleProfile.footerBottomMargin.getInt();
    }

    @Override
    public boolean onHover(MotionEvent motionEvent) {
        // Hover events are swallowed during a drag so they cannot reset the drag state.
        if (this.dragging) {
            return true;
        }
        // Action 10 is ACTION_HOVER_EXIT and tool type 2 is TOOL_TYPE_STYLUS; y is shifted by the
        // main area height into footer coordinates before it is tested against trackRect.
        if (motionEvent.getActionMasked() != 10
                && motionEvent.getToolType(0) == 2
                && isCacheValid()
                && this.trackRect.contains(motionEvent.getX(), motionEvent.getY() - this.view.getMainAreaHeight())) {
            setHighlighted(isOverThumb(motionEvent.getX(), motionEvent.getY() - this.view.getMainAreaHeight()));
            setCurrentPage(pageAt(motionEvent.getX()));
            return true;
        }
        setHighlighted(false);
        setCurrentPage(0);
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        // A cancel (3), more than one pointer, a non-stylus tool or stale geometry ends any drag
        // and leaves the event unhandled.
        if (actionMasked == 3
                || motionEvent.getPointerCount() != 1
                || motionEvent.getToolType(0) != 2
                || !isCacheValid()) {
            dismiss();
            return false;
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY() - this.view.getMainAreaHeight();
        // ACTION_DOWN: a new gesture always starts from a clean state and is taken only when it
        // lands inside the track.
        if (actionMasked == 0) {
            dismiss();
            if (!this.trackRect.contains(x, y)) {
                return false;
            }
            this.dragging = true;
            this.touchX = x;
            this.touchY = motionEvent.getY();
            float thumbX = pageToX(this.lastPosition.current);
            boolean overThumb = isOverThumb(x, y);
            this.touchingThumb = overThumb;
            // Grabbing the thumb keeps the offset and previews the current page; a tap elsewhere
            // on the track previews the page under x at once.
            this.thumbOffset = overThumb ? thumbX - x : 0.0f;
            setCurrentPage(overThumb ? this.lastPosition.current : pageAt(x));
            return true;
        }
        // Later events of a gesture that did not start on the track are not handled.
        if (!this.dragging) {
            return false;
        }
        // ACTION_MOVE (2) or ACTION_UP (1).
        if (actionMasked == 2 || actionMasked == 1) {
            int scaledTouchSlop = ViewConfiguration.get(this.view.getContext()).getScaledTouchSlop();
            // A touch that began off the thumb acts as a tap: moving beyond the slop cancels it,
            // so a swipe that starts on the bar does not change the page.
            if (!this.touchingThumb && movedBeyond(motionEvent, scaledTouchSlop)) {
                dismiss();
                return true;
            }
            // Until the slop is exceeded, a thumb grab keeps previewing the current page.
            this.movedBeyondSlop |= Math.abs(x - this.touchX) > scaledTouchSlop;
            if (this.touchingThumb && this.movedBeyondSlop) {
                setCurrentPage(pageAt(x + this.thumbOffset));
            }
            // On ACTION_UP the target is read before dismiss resets currentPage to 0, and the page
            // changes only when it differs from the start page.
            if (actionMasked == 1) {
                int targetPage = this.currentPage;
                int startPage = this.lastPosition.current;
                dismiss();
                if (targetPage != startPage) {
                    this.view.setPageIndex(targetPage);
                }
            }
        }
        return true;
    }

    @Override
    public boolean drawIn(Canvas canvas, PageRenderer pageRenderer) {
        // Synchronized on the panel, so the geometry fields are written as a group while drawing.
        synchronized (this) {
            ColorProfile colorProfile = this.view.getDefaultStyle();
            if (!this.view.isInteractive()) {
                pageRenderer.fillBackground(canvas, colorProfile.footerBackground.getLong());
            }
            PagesInfo position = this.view.getScroller();
            // Stale geometry means any drag refers to another layout, so it is dropped.
            if (!isCacheValid()) {
                dismiss();
            }
            // Emptied first, so isCacheValid fails after any draw that lays out no bar.
            this.trackRect.setEmpty();
            if (position != null) {
                FooterSettings baseStyleProfile = this.view.getBaseStyleProfile();
                int footerHeight = baseStyleProfile.footerHeight.getInt();
                int extraMargin = baseStyleProfile.footerExtraMargin.getInt();
                int left = this.view.getTopInset() + extraMargin;
                int right = (pageRenderer.getWidth() - this.view.getRightInset()) - extraMargin;
                // No horizontal room: nothing more is drawn, but the footer counts as drawn.
                if (right <= left) {
                    return true;
                }
                int lineSize = paddedSize(footerHeight);
                // Two lines when the renderer is taller than one padded line above the bottom
                // margin, which is the case when getHeight reserved two.
                boolean twoLines = pageRenderer.getHeight() - baseStyleProfile.footerBottomMargin.getInt() > lineSize;
                int barY = lineSize / 2;
                // The footer font goes onto the renderer before FooterLayout measures with it.
                metricsFor(baseStyleProfile, footerHeight).drawTo(pageRenderer);
                long foreground = colorProfile.footerForeground.getLong();
                long trackColor = baseStyleProfile.blendColors(foreground, colorProfile.footerBackground.getLong(), colorProfile);
                FooterLayout footerLayout =
                        new FooterLayout(this.view, pageRenderer, position, left, right, twoLines);
                // On two lines the text goes on the second line and the bar keeps the first line
                // to itself at barY.
                footerLayout.draw(canvas, pageRenderer, this.paint, twoLines ? barY + lineSize : barY, foreground);
                int thumbRadius = Math.max(2, Math.round(0.21f * footerHeight));
                // Bar ends stay one thumb radius away from the canvas edges, so the thumb circle
                // fits at either end.
                int barStart = Math.max(thumbRadius, footerLayout.contentStart);
                int barEnd = Math.min(pageRenderer.getWidth() - thumbRadius, footerLayout.contentEnd);
                if (barEnd > barStart && position.total > 0) {
                    // A moved bar would map the pointer to other pages, so an active drag is
                    // dropped.
                    if (this.barLeft != barStart || this.barRight != barEnd || this.centerY != barY) {
                        dismiss();
                    }
                    this.barLeft = barStart;
                    this.barRight = barEnd;
                    this.centerY = barY;
                    this.viewWidth = this.view.getWidth();
                    this.viewHeight = this.view.getHeight();
                    this.lastPosition = position;
                    this.lastBook = this.view.getBook();
                    float density = this.view.getResources().getDisplayMetrics().density;
                    // the touch area reaches a bit beyond the bar
                    float touchMargin = Math.max(thumbRadius, 8.0f * density);
                    // The touch rectangle is clamped horizontally to left and right and vertically
                    // to the padded line.
                    this.trackRect
                            .set(
                                    Math.max(left, barStart - touchMargin),
                                    Math.max(0.0f, barY - touchMargin),
                                    Math.min(right, barEnd + touchMargin),
                                    Math.min(
                                            lineSize,
                                            barY + touchMargin + 1.0f));
                    // While the thumb is dragged it follows the previewed page, otherwise the
                    // current page; it is clamped to the bar ends.
                    int thumbX =
                            Math.max(
                                    barStart,
                                    Math.min(
                                            barEnd,
                                            Math.round(pageToX(this.touchingThumb ? this.currentPage : position.current))));
                    int barThickness = Math.max(1, Math.round(0.055f * footerHeight));
                    // The bar is centred on barY with a thickness of 0.055 of the footer height,
                    // at least 1 pixel.
                    int barTop = barY - (barThickness / 2);
                    int barBottom = barTop + barThickness;
                    this.paint.setColor((int) trackColor);
                    // The full track is drawn first; the read part up to the thumb is then painted
                    // over it in the foreground colour.
                    canvas.drawRect(barStart, barTop, barEnd, barBottom, this.paint);
                    this.paint.setColor((int) foreground);
                    canvas.drawRect(barStart, barTop, thumbX, barBottom, this.paint);
                    // The bar ends are always ticked; TOC marks are added only when marks are
                    // shown and the density setting is positive.
                    TickPlacer tickPlacer = new TickPlacer(barStart, barEnd, density, baseStyleProfile.tocMarksPer100Dp.getInt());
                    if (showsMarks()) {
                        if (baseStyleProfile.tocMarksPer100Dp.getInt() > 0) {
                            for (
                                    TocTree textElement :
                                    (List<TocTree>) marksCache.getMarks()) {
                                Integer num = textElement.page;
                                if (num != null && num.intValue() != -1) {
                                    int markPage = pageForMark(textElement.page);
                                    // Marks outside 0..total are ignored; TickPlacer also drops
                                    // those landing exactly on the bar ends.
                                    if (markPage >= 0 && markPage <= position.total) {
                                        tickPlacer.addMark(Math.round(pageToX(markPage)), textElement.level);
                                    }
                                }
                            }
                        }
                    }
                    int tickExtent = Math.max(1, Math.round(0.25f * footerHeight));
                    Iterator it = tickPlacer.spacedPositions().iterator();
                    while (it.hasNext()) {
                        int tickX = ((Integer) it.next()).intValue();
                        int tickLeft = tickX - (barThickness / 2);
                        // Ticks past the thumb take the track colour; ticks at or before it take
                        // the foreground colour.
                        this.paint.setColor((int) (tickX > thumbX ? trackColor : foreground));
                        canvas.drawRect(tickLeft, barTop - tickExtent, tickLeft + barThickness, barBottom + tickExtent, this.paint);
                    }
                    this.paint.setColor((int) foreground);
                    float radius = thumbRadius;
                    canvas.drawCircle(
                            thumbX,
                            (barTop + barBottom) / 2.0f,
                            !this.touchingThumb && !this.highlighted ? radius : radius * 1.35f,
                            this.paint);
                }
                // true once a position exists, even when no bar fits; false only without a
                // position.
                return true;
            }
            return false;
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        String label;
        // The label appears only on an interactive view with a preview page and geometry that
        // still matches.
        if (this.view.isInteractive() && this.currentPage != 0 && isCacheValid()) {
            float density =
                    this.view.getResources().getDisplayMetrics().density;
            TextPaint labelPaint = this.textPaint;
            labelPaint.setTextSize(16.0f * this.view.getResources().getDisplayMetrics().scaledDensity);
            String title = titleAtPage(this.currentPage);
            String pages = this.currentPage + "/" + this.lastPosition.total;
            if (title != null && !title.isEmpty()) {
                label =
                        pages + "  " + title.replace('\n', ' ').replace('\r', ' ');
            } else {
                label = pages;
            }
            float padding = 8.0f * density;
            // The text may use the view width minus four paddings and is cut with an ellipsis at
            // the end.
            float maxWidth = Math.max(0.0f, this.view.getWidth() - (padding * 4.0f));
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            String string = TextUtils.ellipsize(label, labelPaint, maxWidth, end).toString();
            float textWidth = labelPaint.measureText(string);
            float doublePadding = padding * 2.0f;
            float boxWidth = textWidth + doublePadding;
            Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
            float bottom = this.view.getMainAreaHeight() - padding;
            // The box is centred over the previewed page's x, then clamped to keep a padding's
            // distance from both view edges.
            float boxLeft = Math.max(padding, Math.min((this.view.getWidth() - boxWidth) - padding, pageToX(this.currentPage) - (boxWidth / 2.0f)));
            // The box ends one padding above the footer, and its height is the text height plus
            // two paddings.
            RectF rectF = new RectF(boxLeft, ((bottom - fontMetrics.descent) + fontMetrics.ascent) - doublePadding, boxWidth + boxLeft, bottom);
            // Background fill, a 1 dp border in the foreground colour, then the text, all drawn
            // with the same dimmed paint.
            this.view.setDimmingForPaint(labelPaint);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor((int) this.view.getDefaultStyle().footerBackground.getLong());
            float cornerRadius = 4.0f * density;
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, labelPaint);
            labelPaint.setStyle(Paint.Style.STROKE);
            labelPaint.setStrokeWidth(density);
            labelPaint.setColor((int) this.view.getDefaultStyle().footerForeground.getLong());
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, labelPaint);
            labelPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(string, boxLeft + padding, (bottom - padding) - fontMetrics.descent, labelPaint);
        }
    }

    /**
     * Title of the mark that starts on or before page; with equal pages the later entry wins
     * because of >=. Returns null when marks are hidden or none qualify.
     */
    protected String titleAtPage(int page) {
        if (!showsMarks()) {
            return null;
        }
        Iterator it = this.marksCache.getMarks().iterator();
        int bestPage = -1;
        TocTree best = null;
        // the last mark that starts on or before the page
        while (it.hasNext()) {
            TocTree element = (TocTree) it.next();
            int markPage = pageForMark(element.page);
            // Mark pages below 1 never match.
            if (markPage >= 1 && markPage <= page && markPage >= bestPage) {
                best = element;
                bestPage = markPage;
            }
        }
        return best != null ? best.title : null;
    }
}
