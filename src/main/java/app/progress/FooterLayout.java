/*
 * Lays out and draws one footer line of status text: the clock at the left, the page counter with
 * its percentage, and the battery text and icon at the right. The constructor measures each text
 * with the given PageRenderer, sums the widths with gaps, and picks a scale that shrinks the whole
 * row to fit between left and right; it stores the x positions in units before that scale. draw
 * then translates to left and y, applies the scale and paints at those positions, so the renderer
 * must already hold the footer font when the constructor runs. contentStart and contentEnd give
 * the caller the span left free for a progress bar. FooterMetrics estimates the same widths in
 * advance from the widest sample texts, so a caller can decide whether the footer needs two lines.
 */
package app.progress;

import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.reader.display.FooterSettings;
import font.FontDescriptor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.zenvovel.widget.PageView;

/**
 * Immutable once built; ProgressPanel.drawIn builds a new one on every draw, so the clock, page
 * and battery values are read fresh each time.
 */
final class FooterLayout {
    private final int batteryLevel;
    private final String batteryText;
    private final int batteryX;
    /**
     * Right edge, in the caller's unscaled pixels, of the room left for the progress bar; on two
     * lines it is simply right.
     */
    final int contentEnd;
    /**
     * Left edge, in unscaled pixels, of the room left for the progress bar: left plus the scaled
     * clock space, or just left on two lines.
     */
    final int contentStart;
    private final int iconWidth;
    private final int iconX;
    private final int left;
    private final int lineHeight;
    private final int pageX;
    private final String pageText;
    /**
     * Distance from pageX to the percentage text, before scaling: the page text width, plus half a
     * gap when both texts are present.
     */
    private final int percentOffset;
    private final String percentText;
    /**
     * Factor applied in draw; it lies in (0, 1] as long as right is greater than left, because
     * fitWidth then stays positive.
     */
    private final float scale;
    private final String timeText;

    FooterLayout(PageView pageView, PageRenderer pageRenderer, PagesInfo pagesInfo, int left, int right,
                 boolean twoLines) {
        this.left = left;
        FooterSettings baseStyleProfile = pageView.getBaseStyleProfile();
        this.lineHeight = pageRenderer.getTextHeight();
        // Spacing between groups is one text height, but never less than 2; for example 20 for a
        // 20-pixel text height.
        int gap = Math.max(2, this.lineHeight);
        if (baseStyleProfile.isClockShown()) {
            this.timeText = DateFormat.getTimeFormat(pageView.getContext()).format(new Date());
        } else {
            this.timeText = "";
        }
        if (baseStyleProfile.showsPages()) {
            this.pageText =
                    pagesInfo.current + " / " + pagesInfo.total;
        } else {
            this.pageText = "";
        }
        // The product is computed as a long so current * 100 cannot overflow an int, and a total
        // of 0 leaves the text empty rather than dividing by zero; for example 37 of 250 gives
        // 3700 / 250 = 14%, truncated.
        if (baseStyleProfile.showsPercentage() && pagesInfo.total > 0) {
            this.percentText = ((pagesInfo.current * 100L) / pagesInfo.total) + "%";
        } else {
            this.percentText = "";
        }
        Integer batteryLevel = pageView.getBatteryLevel();
        FooterSettings.IndicatorDisplay indicatorDisplay =
                baseStyleProfile.batteryIndicatorType(batteryLevel);
        // The level is clamped to 0..100 and a null level becomes 0, but the indicator type above
        // was chosen from the raw nullable value.
        this.batteryLevel =
                batteryLevel != null ? Math.max(0, Math.min(100, batteryLevel.intValue())) : 0;
        if (indicatorDisplay.showPercentage) {
            this.batteryText = this.batteryLevel + "%";
        } else {
            this.batteryText = "";
        }
        int timeWidth = pageRenderer.stringWidth(this.timeText);
        // A half gap separates page and percentage only when both are shown.
        int pageGap = (this.pageText.isEmpty()
                        || this.percentText.isEmpty())
                ? 0
                : gap / 2;
        this.percentOffset = pageRenderer.stringWidth(this.pageText) + pageGap;
        int progressWidth = this.percentOffset + pageRenderer.stringWidth(this.percentText);
        this.iconWidth = indicatorDisplay.showIcon ? this.lineHeight * 2 : 0;
        // Battery group width is text plus icon, with a half gap between them only when both are
        // present.
        int batteryWidth = sumWithGap(pageRenderer.stringWidth(this.batteryText), this.iconWidth, gap);
        int timeSpace = timeWidth > 0 ? timeWidth + gap : 0;
        int batterySpace = batteryWidth > 0 ? batteryWidth + gap : 0;
        int gapCount =
                (timeWidth > 0 ? 1 : 0) + (progressWidth > 0 ? 1 : 0) + (batteryWidth > 0 ? 1 : 0) - (twoLines ? 1 : 0);
        int totalWidth = timeWidth + progressWidth + batteryWidth + (Math.max(0, gapCount) * gap);
        int available = right - left;
        int fitWidth = available;
        // on a single line some room is left for the progress bar
        if (!twoLines) {
            // Room is kept for the bar: min(available / 3, 4 * gap). With available 600 and gap 20
            // this is min(200, 80) = 80, so fitWidth becomes 520.
            fitWidth -= Math.min(available / 3, gap * 4);
        }
        // Only shrinks, never enlarges: a totalWidth of 650 against a fitWidth of 520 gives a
        // scale of 0.8.
        this.scale = totalWidth > fitWidth ? (float) fitWidth / totalWidth : 1.0f;
        // The available width expressed in pre-scale units, so items aligned to it end exactly at
        // right after scaling; 600 / 0.8 = 750.
        int scaledWidth = Math.round(available / this.scale);
        this.batteryX = scaledWidth - batteryWidth;
        this.iconX = scaledWidth - this.iconWidth;
        // Progress text sits just left of the battery group and its trailing gap.
        int pageStart = (scaledWidth - batterySpace) - progressWidth;
        // On two lines the progress text is centred, but pushed right to clear the clock space and
        // never placed further right than pageStart.
        this.pageX = twoLines ? Math.min(pageStart, Math.max(timeSpace, (scaledWidth - progressWidth) / 2)) : pageStart;
        // Clock space is converted back to real pixels with the scale before left is added.
        this.contentStart = twoLines ? left : Math.round(this.scale * timeSpace) + left;
        // On one line the bar ends before the scaled battery space and before the progress text
        // with its gap, converted back to real pixels.
        this.contentEnd =
                twoLines
                        ? right
                        : right - Math.round(this.scale * (batterySpace + (progressWidth > 0 ? progressWidth + gap : 0)));
    }

    /**
     * Lets FooterMetrics.measure combine battery text and icon widths by the same rule as the
     * constructor.
     */
    static int computeWidth(int textWidth, int iconWidth, int gap) {
        return sumWithGap(textWidth, iconWidth, gap);
    }

    // keeps edges on whole device pixels when the paint is not anti-aliased
    private float snapToScale(float value, int direction, float step, Paint paint) {
        // With anti-aliasing the value just moves by step. Otherwise it is rounded to a device
        // pixel, moved one device pixel and mapped back; for example scale 0.8, value 10,
        // direction 1 gives (8 + 1) / 0.8 = 11.25.
        if (paint.isAntiAlias()) {
            return value + (direction * step);
        }
        return ((Math.round(value * this.scale) + direction) / this.scale);
    }

    private static int sumWithGap(int first, int second, int gap) {
        // The half gap is added only when both widths are positive: 40, 30 and gap 20 give 80,
        // while 40, 0 and gap 20 give 40.
        return first + second + ((first <= 0 || second <= 0) ? 0 : gap / 2);
    }

    void draw(Canvas canvas, PageRenderer pageRenderer, Paint paint, int y, long color) {
        // save and restore wrap the translate and scale so they do not carry over to the caller's
        // later drawing on the canvas.
        canvas.save();
        canvas.translate(this.left, y);
        canvas.scale(this.scale, this.scale);
        // All texts share a baseline half a text height below y; the icon is centred vertically on
        // y.
        int baseline = Math.round(this.lineHeight * 0.5f);
        pageRenderer.setTextColor(color);
        pageRenderer.drawString(canvas, 0, baseline, this.timeText);
        pageRenderer.drawString(canvas, this.pageX, baseline, this.pageText);
        pageRenderer.drawString(canvas, this.pageX + this.percentOffset, baseline, this.percentText);
        pageRenderer.drawString(canvas, this.batteryX, baseline, this.batteryText);
        if (this.iconWidth > 0) {
            int iconLeft = this.iconX;
            int height = this.lineHeight;
            // Icon body spans 0.48 of the line height above and below y; the stroke is a tenth of
            // the line height, but at least 1.
            float halfHeight = height * 0.48f;
            float strokeWidth =
                    Math.max(
                            1.0f,
                            height * 0.1f);
            // The body ends 1.5 stroke widths before the icon's right edge, leaving room for the
            // terminal nub drawn after it.
            float bodyRight =
                    (((float) this.iconWidth) + iconLeft) - (strokeWidth * 1.5f);
            paint.setColor((int) color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // The outline is inset by half a stroke so the stroke stays inside iconLeft.
            canvas.drawRoundRect(iconLeft + (strokeWidth / 2.0f), -halfHeight, bodyRight, halfHeight, strokeWidth, strokeWidth, paint);
            paint.setStyle(Paint.Style.FILL);
            // The nub is half the body's height, filled from bodyRight to the icon's right edge.
            canvas.drawRect(bodyRight, (-halfHeight) / 2.0f, iconLeft + this.iconWidth, halfHeight / 2.0f, paint);
            // Fill edges are moved one stroke, or one device pixel without anti-aliasing, inward
            // from the outline so the fill does not touch it.
            float fillLeft = snapToScale(iconLeft + strokeWidth, 1, strokeWidth, paint);
            float fillRight = snapToScale(bodyRight - (strokeWidth / 2.0f), -1, strokeWidth, paint);
            float fillTop = snapToScale(-halfHeight + (strokeWidth / 2.0f), 1, strokeWidth, paint);
            float fillBottom = snapToScale(halfHeight - (strokeWidth / 2.0f), -1, strokeWidth, paint);
            // At very small line heights the insets can cross, and then no fill is drawn.
            if (fillRight > fillLeft && fillBottom > fillTop) {
                canvas.drawRect(
                        fillLeft,
                        fillTop,
                        fillLeft
                                + ((this.batteryLevel * (fillRight - fillLeft)) / 100.0f),
                        fillBottom, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Widths that depend on the font. ProgressPanel.metricsFor keeps one instance and rebuilds it
     * when the key, fontSize, showTitle or stamp changes.
     */
    static final class FooterMetrics {
        final String key;
        private final int lineCount;
        private final int gap;
        final int fontSize;
        final long stamp;
        final boolean showTitle;
        private final List textList;
        private final int timeWidth, separatorWidth, digitWidth, percentWidth, iconSize;

        FooterMetrics(Context context, String key, boolean showTitle, int fontSize, long stamp) {
            this.key = key;
            this.showTitle = showTitle;
            this.fontSize = fontSize;
            this.stamp = stamp;
            this.textList = Collections.singletonList(FontDescriptor.fromId(key));

            // Zero-sized renderer used only for measuring, never for drawing.
            PageRenderer measurer = new PageRenderer(context, new PageRenderer.RenderSize(0, 0, 0, 0, 0, 0), 0);
            // Target height for the text: fontSize - 1 below 9, otherwise fontSize - 2. For
            // fontSize 12 the search starts at size 14 and shrinks until the text height is at
            // most 10.
            int maxWidth = fontSize < 9 ? fontSize - 1 : fontSize - 2;
            int size = fontSize + 2;
            // the largest size whose text fits, but not below 6
            while (true) {
                measurer.setFont(this.textList, size, showTitle, false, false, false, false);
                // If fontSize + 2 is already 6 or less, the loop stops after one measurement with
                // that size.
                if (measurer.getTextHeight() <= maxWidth || size <= 6) break;
                size--;
            }
            // The size found by the search; drawTo applies it to the real renderer.
            this.lineCount = size;
            // Same gap rule as in the FooterLayout constructor, so the estimates use matching
            // spacing.
            this.gap = Math.max(2, measurer.getTextHeight());

            java.text.DateFormat fmt = DateFormat.getTimeFormat(context);
            Calendar cal = Calendar.getInstance();
            // Two sample times, 10:58 and 22:58, are formatted with the locale time format, and
            // the wider result is kept, so both a morning and an evening time fit.
            cal.set(Calendar.HOUR_OF_DAY, 10);
            cal.set(Calendar.MINUTE, 58);
            int wA = measurer.stringWidth(fmt.format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 22);
            this.timeWidth = Math.max(wA, measurer.stringWidth(fmt.format(cal.getTime())));
            this.separatorWidth = measurer.stringWidth(" / ");
            // Each digit is assumed to be as wide as "8".
            this.digitWidth = measurer.stringWidth("8");
            this.percentWidth = measurer.stringWidth("100%");
            this.iconSize = measurer.getTextHeight() * 2;
        }

        /**
         * Must run before a FooterLayout is built on the same renderer, so the layout measures
         * with this font and size; drawIn keeps that order.
         */
        void drawTo(PageRenderer target) {
            target.setFont(this.textList, this.lineCount, this.showTitle, false, false, false, false);
        }

        /**
         * Estimates the width the footer texts need on one line; footerCollides compares it with
         * the free width and calls it only when the clock is shown.
         */
        int measure(PagesInfo pagesInfo, boolean showPages, boolean showPercentage, FooterSettings.IndicatorDisplay indicatorDisplay) {
            // The clock and its gap are always counted here.
            int width = this.timeWidth + this.gap;
            if (indicatorDisplay != FooterSettings.IndicatorDisplay.none) {
                width +=
                        computeWidth(
                                        indicatorDisplay.showPercentage
                                                ? this.percentWidth
                                                : 0,
                                        indicatorDisplay.showIcon
                                                ? this.iconSize
                                                : 0,
                                        this.gap)
                                + this.gap;
            }
            if (showPages) {
                // Without a position, 999 pages are assumed, which gives 3 digits.
                int total = pagesInfo != null ? pagesInfo.total : 999;
                int digits = 1;
                // Counts decimal digits by dividing by 10: 1234 gives 4.
                while (total >= 10) {
                    digits++;
                    total /= 10;
                }
                // Both current and total are assumed to have as many digits as total; 4 digits
                // give 8 digit widths plus " / " plus a gap.
                width += (digits * 2 * this.digitWidth) + this.separatorWidth + this.gap;
            }
            // The percentage follows the pages with a half gap, as pageGap does in FooterLayout,
            // or with a full gap when pages are hidden.
            return showPercentage ? width + this.percentWidth + (showPages ? this.gap / 2 : this.gap) : width;
        }
    }
}
