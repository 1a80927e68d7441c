/*
 * Draws a page-progress track in the reader footer and lets a stylus hover over or drag along it
 * to choose a page. The track has a thumb at the current page, ticks for the TocTree entries in
 * bookmarks, and an info row painted by ThumbPainter. draw lays out the track and stores its ends,
 * centre line, widget size, book and page info, and sets thumbBounds; the hover and touch handlers
 * then map positions with xToPage and pageToX. isCacheValid rejects input once any stored value no
 * longer matches the widget. While currentPage is non-zero, drawPageNumber shows a bubble for that
 * page, and a finished gesture calls widget.setPageProgress.
 */
package app.scroll;

import app.util.MediaControls;

import app.fonts.FontManager;
import app.fonts.PageRenderer;
import app.fonts.PagesInfo;

import app.reader.display.ColorProfile;
import app.reader.display.FooterSettings;

import toc.TocTree;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.zenvovel.book.Book;
import org.zenvovel.widget.ReaderWidget;

/**
 * Hit-testing and page mapping all use the geometry saved by the last draw, so input is only
 * handled after a frame has been drawn with a valid layout.
 */
public abstract class PageScrollBar extends ScrollBarBase {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shaderPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hover and touch area around the track, in footer-local coordinates (event y minus the main
     * area height); it is empty whenever draw could not lay out a track.
     */
    private final RectF thumbBounds = new RectF();
    /**
     * Holds the colour the checkerboard shader was last built for, not a size.
     */
    private int shaderSize;
    private int startX;
    private int endX;
    private int centerY;
    private int viewWidth;
    private int viewHeight;
    private PagesInfo pageInfo;
    private Book book;
    private boolean dragging;
    private boolean fromThumb;
    private boolean highlighted;
    private boolean moved;
    private float touchDownX;
    private float touchDownY;
    /**
     * Distance from the touch-down x to the thumb centre, so dragging from the thumb moves it
     * without a jump.
     */
    private float grabOffset;
    /**
     * Page shown in the bubble and used as the drag target; zero means there is nothing to show.
     */
    private int currentPage;
    private ThumbPainter.LabelLayout cachedLabel;

    public PageScrollBar(ReaderWidget widget) {
        super(widget);
        // Turns off bitmap filtering so the 2x2 checkerboard stays sharp instead of blending into
        // a flat grey.
        shaderPaint.setFilterBitmap(false);
        MediaControls.configurePaint(textPaint);
        MediaControls.configurePaint(linePaint);
    }

    @Override
    public void reset() {
        // Clears the gesture state; setting currentPage to zero hides the page bubble, and both
        // setters only invalidate when a value changes.
        dragging = false;
        fromThumb = false;
        moved = false;
        setHighlighted(false);
        setCurrentPage(0);
    }

    @Override
    public int getPreferredHeight() {
        return computeHeight(widget.getWidth());
    }

    @Override
    public boolean onHover(MotionEvent event) {
        // While a drag is in progress, hover events are consumed unchanged so they cannot clear
        // the drag's page.
        if (dragging) return true;

        final int action = event.getActionMasked();
        // Reacts only to a stylus inside thumbBounds; the highlight enlarges the thumb, and
        // currentPage follows the pointer so the bubble previews the page under it.
        if (action != MotionEvent.ACTION_HOVER_EXIT && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && isCacheValid() && thumbBounds.contains(event.getX(), event.getY() - widget.getMainAreaHeight())) {
            setHighlighted(isOnThumb(event.getX(), event.getY() - widget.getMainAreaHeight()));
            setCurrentPage(xToPage(event.getX()));
            return true;
        }

        setHighlighted(false);
        setCurrentPage(0);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Only single-pointer stylus input is handled, and only while the stored layout is
        // current; anything else also cancels a gesture already in progress.
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1 || event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS || !isCacheValid()) {
            reset();
            return false;
        }

        final float x = event.getX();
        final float y = event.getY() - widget.getMainAreaHeight();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                reset();
                // A press outside the track area is not consumed, leaving the event to other
                // handlers.
                if (!thumbBounds.contains(x, y)) return false;
                dragging = true;
                touchDownX = x;
                // touchDownY keeps the raw event y, unlike the adjusted y, because hasMovedBeyond
                // compares it with raw event positions.
                touchDownY = event.getY();
                final float thumbX = pageToX(pageInfo.current);
                // A press within 12dp of the thumb starts a drag; any other press in the area is
                // treated as a tap that targets the page under it.
                fromThumb = isOnThumb(x, y);
                grabOffset = fromThumb ? thumbX - x : 0.0F;
                setCurrentPage(fromThumb ? pageInfo.current : xToPage(x));
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                final int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
                // A tap that drifts outside the slop circle in any direction is cancelled but
                // still consumed, so it never changes the page.
                if (!fromThumb && hasMovedBeyond(event, slop)) {
                    reset();
                    return true;
                }

                // Only horizontal travel counts for a thumb drag, and once set the flag stays true
                // for the rest of the gesture.
                moved |= Math.abs(x - touchDownX) > slop;
                if (fromThumb && moved) setCurrentPage(xToPage(x + grabOffset));
                if (action == MotionEvent.ACTION_UP) {
                    // Both pages are read before reset, because reset sets currentPage to zero.
                    final int targetPage = currentPage;
                    final int startPage = pageInfo.current;
                    reset();

                    // A thumb that ends where it started, or a tap on the current page, causes no
                    // page change.
                    if (targetPage != startPage) widget.setPageProgress(targetPage);
                }
                return true;
        }

        return dragging;
    }

    @Override
    public boolean draw(Canvas canvas, PageRenderer context) {
        // The layout fields that the input handlers read are written under this instance's lock.
        synchronized (this) {
            final ColorProfile profile = widget.getDefaultSettings();
            if (!widget.isTurnable()) context.fillBackground(canvas, profile.footerBackground.getLong());
            final PagesInfo pageInfo = widget.getAnimator();
            // Must run before thumbBounds is emptied, because isCacheValid treats empty bounds as
            // invalid.
            if (!isCacheValid()) reset();
            thumbBounds.setEmpty();
            // With no page info, thumbBounds stays empty, so hover and touch are ignored until a
            // later draw succeeds.
            if (pageInfo == null) return false;
            final FooterSettings settings = widget.getBaseStyle();
            final int size = settings.footerHeight.getInt();
            final int inset = settings.footerExtraMargin.getInt();
            final int left = widget.getTopInset() + inset;
            final int right = context.getWidth() - widget.getBottomInset() - inset;
            if (right <= left) return true;

            final int totalHeight = paddedSize(size);
            // Room for a second row exists when the area above the bottom margin is taller than
            // one padded row; the info row then goes below the track, one row lower.
            final boolean showInfo = context.getHeight() - settings.footerBottomMargin.getInt() > totalHeight;
            final int centerY = totalHeight / 2;
            obtainLabelInfo(settings, size).applyStyle(context);
            final long barColor = profile.footerForeground.getLong();
            final ThumbPainter painter = new ThumbPainter(widget, context, pageInfo, left, right, showInfo, 0);
            painter.draw(canvas, context, linePaint, showInfo ? centerY + totalHeight : centerY, barColor);

            // Serves as both the track margin and the thumb radius; for size 20 it is max(2,
            // round(4.2)) = 4.
            final int inset2 = Math.max(2, Math.round(0.21F * size));
            final int trackLeft = Math.max(inset2, painter.trackStart);
            final int trackRight = Math.min(context.getWidth() - inset2, painter.trackEnd);
            // Returning here leaves thumbBounds empty, so a zero-page book or a squeezed track
            // disables input.
            if (trackRight <= trackLeft || pageInfo.total <= 0) return true;

            // Any change of the track geometry cancels an ongoing interaction
            if (startX != trackLeft || endX != trackRight || this.centerY != centerY) reset();
            startX = trackLeft;
            endX = trackRight;
            this.centerY = centerY;
            viewWidth = widget.getWidth();
            viewHeight = widget.getHeight();
            this.pageInfo = pageInfo;
            book = widget.getBook();
            final float hoverPadding = Math.max(inset2, widget.getResources().getDisplayMetrics().density * 8.0F);
            // Pads the track by at least 8dp on each side, clamped horizontally to the footer
            // content edges and vertically to one row.
            thumbBounds.set(Math.max(left, trackLeft - hoverPadding), Math.max(0.0F, centerY - hoverPadding), Math.min(right, trackRight + hoverPadding), Math.min(totalHeight, centerY + hoverPadding + 1.0F));
            // During a thumb drag the thumb follows the dragged page instead of the real current
            // page.
            final int currentX = Math.max(trackLeft, Math.min(trackRight, Math.round(pageToX(fromThumb ? currentPage : pageInfo.current))));
            // Line thickness grows with size: size 20 gives full 1 and half 1, so the unread part
            // is drawn dotted; size 40 gives full 2 and half 2, so it is a solid 2px bar and the
            // read part is 4px thick.
            final int full = Math.max(1, Math.round(size * 0.055F));
            final int half = Math.min(2, full);
            linePaint.setColor((int) barColor);
            canvas.drawRect(trackLeft, centerY - half, currentX, centerY + half, linePaint);
            if (half == 1) {
                drawShadedBar(canvas, currentX, trackRight, centerY - 1, (int) barColor);
            } else {
                canvas.drawRect(currentX, centerY - 1, trackRight, centerY + 1, linePaint);
            }

            final BookmarkTicks ticks = new BookmarkTicks(trackLeft, trackRight, widget.getResources().getDisplayMetrics().density, settings.tocMarksPer100Dp.getInt());
            if (hasBookmarks() && settings.tocMarksPer100Dp.getInt() > 0) {
                for (TocTree bookmark : bookmarks.getItems()) {
                    final Integer page = bookmark.page;
                    // Entries without a page, or with page -1, get no tick.
                    if (page == null || page == -1) continue;
                    final int tickPage = toPage(bookmark.page);
                    if (tickPage < 0 || tickPage > pageInfo.total) continue;
                    ticks.add(Math.round(pageToX(tickPage)), bookmark.level);
                }
            }

            // Ticks are full wide and extend above and below the line; for size 20 tickHalf is 1 +
            // 5 = 6, making them 12px tall.
            final int tickHalf = full + Math.max(1, Math.round(size * 0.25F));
            for (Integer x : ticks.getPositions()) {
                final int start = x - full / 2;
                canvas.drawRect(start, centerY - tickHalf, start + full, centerY + tickHalf, linePaint);
            }

            // The thumb grows by 35% while a drag started on it or while a stylus hovers over it.
            final float thumbRadius = fromThumb || highlighted ? inset2 * 1.35F : inset2;
            canvas.drawCircle(currentX, centerY, thumbRadius, linePaint);
            return true;
        }
    }

    @Override
    public void drawPageNumber(Canvas canvas) {
        // No bubble outside a hover or drag (currentPage 0) or when the stored layout is stale.
        if (!widget.isPageDrawn() || currentPage == 0 || !isCacheValid()) return;
        final float density = widget.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(16.0F * widget.getResources().getDisplayMetrics().scaledDensity);
        final String currentTitle = findTitle(currentPage);
        String label = currentPage + "/" + pageInfo.total;
        if (currentTitle != null && !currentTitle.isEmpty()) {
            label += "  " + currentTitle.replace('\n', ' ').replace('\r', ' ');
        }

        final float padding = 8.0F * density;
        // Leaves four paddings of width: two for the bubble's inner padding and two for its
        // margins to the view edges.
        label = TextUtils.ellipsize(label, textPaint, Math.max(0.0F, widget.getWidth() - padding * 4.0F), TextUtils.TruncateAt.END).toString();
        final float width = textPaint.measureText(label) + padding * 2.0F;
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        final float baseline = widget.getMainAreaHeight() - padding;
        // Centres the bubble over the page's track position, clamped to stay one padding from both
        // view edges.
        final float left = Math.max(padding, Math.min(widget.getWidth() - width - padding, pageToX(currentPage) - width / 2.0F));
        // ascent is negative, so the top sits one text height plus two paddings above the
        // baseline.
        final RectF bubble = new RectF(left, baseline - metrics.descent + metrics.ascent - padding * 2.0F, left + width, baseline);
        widget.setDimmingForPaint(textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor((int) widget.getDefaultSettings().footerBackground.getLong());
        canvas.drawRoundRect(bubble, 4.0F * density, 4.0F * density, textPaint);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(density);
        textPaint.setColor((int) widget.getDefaultSettings().footerForeground.getLong());
        canvas.drawRoundRect(bubble, 4.0F * density, 4.0F * density, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(label, left + padding, baseline - padding - metrics.descent, textPaint);
    }

    /**
     * Returns the title of the entry with the highest page that is at least 1 and not past the
     * given page; among entries with the same page the later one wins. For entries at pages 1, 10
     * and 25, page 12 gives the title at 10.
     */
    protected String findTitle(int page) {
        if (!hasBookmarks()) return null;
        int bestPage = -1;
        TocTree best = null;
        for (TocTree bookmark : bookmarks.getItems()) {
            final int entryPage = toPage(bookmark.page);
            if (entryPage < 1 || entryPage > page || entryPage < bestPage) continue;
            bestPage = entryPage;
            best = bookmark;
        }
        return best != null ? best.title : null;
    }

    /**
     * Adds a margin of a fifth of the size, at least 1, above and below: size 20 gives 28, size 3
     * gives 5.
     */
    private static int paddedSize(int size) {
        return size + Math.max(1, size / 5) * 2;
    }

    /**
     * One padded row for the track, a second one when the info row needs its own line, plus the
     * bottom margin.
     */
    public int computeHeight(int width) {
        final FooterSettings settings = widget.getBaseStyle();
        final int size = settings.footerHeight.getInt();
        return paddedSize(size) * (shouldShowInfo(settings, size, width) ? 2 : 1) + settings.footerBottomMargin.getInt();
    }

    /**
     * Draws only the info row, with no page info, centred in the padded row above the bottom
     * margin, and returns that centre y even when the row is too narrow to draw.
     */
    public int drawFooter(Canvas canvas, PageRenderer context, int infoWidth) {
        final FooterSettings settings = widget.getBaseStyle();
        final int size = settings.footerHeight.getInt();
        final int totalHeight = paddedSize(size);
        final int centerY = context.getHeight() - settings.footerBottomMargin.getInt() - totalHeight + totalHeight / 2;
        final int left = widget.getTopInset() + settings.footerExtraMargin.getInt();
        final int right = context.getWidth() - widget.getBottomInset() - settings.footerExtraMargin.getInt();
        if (right > left) {
            obtainLabelInfo(settings, size).applyStyle(context);
            new ThumbPainter(widget, context, null, left, right, true, infoWidth).draw(canvas, context, linePaint, centerY, widget.getDefaultSettings().footerForeground.getLong());
        }
        return centerY;
    }

    // Draws a 2px high dotted line using a 2x2 checkerboard shader
    private void drawShadedBar(Canvas canvas, int left, int right, int top, int color) {
        // The shader is rebuilt only when the colour changes; the 2x2 bitmap alternates
        // transparent and colour pixels, repeats horizontally and is clamped vertically.
        if (shaderPaint.getShader() == null || shaderSize != color) {
            final Bitmap bitmap = Bitmap.createBitmap(new int[]{0, color, color, 0}, 2, 2, Bitmap.Config.ARGB_8888);
            shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
            shaderSize = color;
        }
        canvas.save();
        // Translating to the top aligns the bitmap's two rows with the rectangle's two rows.
        canvas.translate(0.0F, top);
        canvas.drawRect(left, 0.0F, right, 2.0F, shaderPaint);
        canvas.restore();
    }

    private boolean isCacheValid() {
        final PagesInfo pageInfo = widget.getAnimator();
        // The layout is valid only while the widget size, book, current page and page total match
        // the last draw, and draw produced a non-empty thumbBounds.
        return this.pageInfo != null && pageInfo != null && viewWidth == widget.getWidth() && viewHeight == widget.getHeight() && book == widget.getBook() && this.pageInfo.current == pageInfo.current && this.pageInfo.total == pageInfo.total && !thumbBounds.isEmpty();
    }

    private void setHighlighted(boolean value) {
        if (highlighted != value) {
            highlighted = value;
            widget.invalidate();
        }
    }

    private boolean isOnThumb(float x, float y) {
        // Tests against pageInfo.current, the real thumb position, not the page being dragged to.
        return thumbBounds.contains(x, y) && Math.abs(x - pageToX(pageInfo.current)) <= widget.getResources().getDisplayMetrics().density * 12.0F;
    }

    private ThumbPainter.LabelLayout obtainLabelInfo(FooterSettings settings, int size) {
        final String textColor = settings.footerFont.getString();
        final boolean bold = settings.footerBold.isEnabled();
        final long appearanceVersion = FontManager.getInstance(widget.getContext()).getGeneration();
        ThumbPainter.LabelLayout cached = cachedLabel;
        // The cached layout is reused while size, bold, the footer font string and the FontManager
        // generation are unchanged; a change in any of them builds a new one.
        if (cached != null && cached.size == size && cached.bold == bold && cached.textColor.equals(textColor) && cached.version == appearanceVersion) return cached;
        cached = new ThumbPainter.LabelLayout(widget.getContext(), textColor, bold, size, appearanceVersion);
        cachedLabel = cached;
        return cached;
    }

    // Whether any sampled point of the gesture left the slop circle around the touch-down point
    private boolean hasMovedBeyond(MotionEvent event, int slop) {
        // Runs one step past the history so that the event's current position is checked as well
        // as every batched historical sample.
        for (int i = 0; i <= event.getHistorySize(); i++) {
            final float x = i < event.getHistorySize() ? event.getHistoricalX(i) : event.getX();
            final float y = i < event.getHistorySize() ? event.getHistoricalY(i) : event.getY();
            final float dx = x - touchDownX;
            final float dy = y - touchDownY;
            if (dx * dx + dy * dy > slop * slop) return true;
        }
        return false;
    }

    private int xToPage(float x) {
        // Inverse of pageToX, rounded and clamped to 1..total: with startX 100, endX 500 and 200
        // pages, x 300 maps to 200*200/400 = 100.
        return Math.max(1, Math.min(pageInfo.total, Math.round((x - startX) * pageInfo.total / (endX - startX))));
    }

    private float pageToX(int page) {
        // Page 0 maps to startX and page total to endX; draw keeps endX above startX and total
        // positive before storing them.
        return startX + (float) (endX - startX) * page / pageInfo.total;
    }

    private boolean shouldShowInfo(FooterSettings settings, int size, int width) {
        final FooterSettings.FooterLayout mode = (FooterSettings.FooterLayout) settings.footerLayout.getEnum();
        // Single-line mode never adds the info row; two-line mode adds it whenever any indicator
        // is enabled.
        if (mode == FooterSettings.FooterLayout.singleLine) return false;

        final boolean showTime = settings.isClockShown();
        final FooterSettings.IndicatorDisplay battery = settings.batteryIndicatorType(widget.getBatteryLevel());
        final boolean showPage = settings.showsPages();
        final boolean showTitle = settings.showsPercentage();
        if (mode == FooterSettings.FooterLayout.twoLines) {
            return showTime || battery != FooterSettings.IndicatorDisplay.none || showPage || showTitle;
        }
        // Otherwise a separate row is needed only when the clock is shown together with at least
        // one other indicator.
        if (!showTime || (!battery.showPercentage && !showPage && !showTitle)) return false;

        final PagesInfo pageInfo = widget.getAnimator();
        if (!battery.showPercentage && !showPage && pageInfo != null && pageInfo.total <= 0) return false;

        final ThumbPainter.LabelLayout label = obtainLabelInfo(settings, size);
        final int labelWidth = label.measureWidth(pageInfo, showPage, showTitle, battery);
        final int availableWidth = width - widget.getTopInset() - widget.getBottomInset() - settings.footerExtraMargin.getInt() * 2;
        final float minChapterWidth = Math.max(availableWidth / 2.0F, widget.getResources().getDisplayMetrics().density * 144.0F);
        // Moves the info to its own row when the width left beside the label is below max(half the
        // available width, 144dp): available 1000 and label 600 leave 400, less than 500, so two
        // rows are used.
        return availableWidth - labelWidth < minChapterWidth;
    }

    private void setCurrentPage(int page) {
        if (currentPage != page) {
            currentPage = page;
            widget.invalidate();
        }
    }
}
