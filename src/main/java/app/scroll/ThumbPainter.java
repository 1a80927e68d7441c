package app.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.reader.display.FooterSettings;

import font.FontDescriptor;

import org.zenvovel.widget.ReaderWidget;

/**
 * Lays out the footer line of a ReaderWidget: the clock on the left, the page and percentage and
 * the battery on the right, and between them the room left for the bar (trackStart..trackEnd).
 * Texts too wide for the line are all shrunk by one factor.
 */
final class ThumbPainter {
    final int trackStart;
    final int trackEnd;
    private final int left;
    private final float scale;
    private final int lineHeight;
    private final String timeText;
    private final String pageText;
    private final String percentText;
    private final String batteryText;
    private final int battery;
    private final int progressX;
    private final int percentX;
    private final int batteryX;
    private final int iconX;
    private final int iconWidth;

    /**
     * pageInfo may be null: then no page or percentage is shown, and infoWidth pixels are kept free
     * in their place for the caller's own text.
     */
    ThumbPainter(ReaderWidget widget, PageRenderer context, PagesInfo pageInfo, int left, int right, boolean twoLines, int infoWidth) {
        this.left = left;
        final FooterSettings settings = widget.getBaseStyle();
        lineHeight = context.getTextHeight();
        final int gap = Math.max(2, lineHeight);
        timeText = settings.isClockShown() ? DateFormat.getTimeFormat(widget.getContext()).format(new Date()) : "";
        pageText = pageInfo != null && settings.showsPages() ? pageInfo.current + " / " + pageInfo.total : "";
        percentText = pageInfo != null && settings.showsPercentage() && pageInfo.total > 0
            ? (pageInfo.current * 100L / pageInfo.total) + "%" : "";
        final Integer level = widget.getBatteryLevel();
        final FooterSettings.IndicatorDisplay display = settings.batteryIndicatorType(level);
        battery = level != null ? Math.max(0, Math.min(100, level)) : 0;
        batteryText = display.showPercentage ? battery + "%" : "";
        iconWidth = display.showIcon ? lineHeight * 2 : 0;

        final int timeWidth = context.stringWidth(timeText);
        final int pageWidth = context.stringWidth(pageText);
        final int pageGap = pageText.isEmpty() || percentText.isEmpty() ? 0 : gap / 2;
        final int progressWidth = Math.max(infoWidth, pageWidth + pageGap + context.stringWidth(percentText));
        final int batteryWidth = joined(context.stringWidth(batteryText), iconWidth, gap);
        final int timeSpace = timeWidth > 0 ? timeWidth + gap : 0;
        final int batterySpace = batteryWidth > 0 ? batteryWidth + gap : 0;
        final int parts = (timeWidth > 0 ? 1 : 0) + (progressWidth > 0 ? 1 : 0) + (batteryWidth > 0 ? 1 : 0);
        final int needed = timeWidth + progressWidth + batteryWidth + Math.max(0, parts - (twoLines ? 1 : 0)) * gap;
        final int available = right - left;
        // On one line a part of the width stays for the bar.
        final int room = twoLines ? available : available - Math.min(available / 3, gap * 4);
        scale = needed > room && needed > 0 ? (float) room / needed : 1f;

        // Positions below are in unscaled units, measured from left.
        final int width = Math.round(available / scale);
        batteryX = width - batteryWidth;
        iconX = width - iconWidth;
        final int progressEnd = width - batterySpace;
        progressX = twoLines
            ? Math.min(progressEnd - progressWidth, Math.max(timeSpace, (width - progressWidth) / 2))
            : progressEnd - progressWidth;
        percentX = progressX + pageWidth + pageGap;
        if (twoLines) {
            trackStart = left;
            trackEnd = right;
        } else {
            trackStart = left + Math.round(scale * timeSpace);
            trackEnd = right - Math.round(scale * (batterySpace + (progressWidth > 0 ? progressWidth + gap : 0)));
        }
    }

    private static int joined(int first, int second, int gap) {
        return first + second + (first > 0 && second > 0 ? gap / 2 : 0);
    }

    /**
     * Draws the line with its vertical centre at y.
     */
    void draw(Canvas canvas, PageRenderer context, Paint paint, int y, long color) {
        canvas.save();
        canvas.translate(left, y);
        canvas.scale(scale, scale);
        final int baseline = Math.round(lineHeight * 0.5f);
        context.setTextColor(color);
        context.drawString(canvas, 0, baseline, timeText);
        context.drawString(canvas, progressX, baseline, pageText);
        context.drawString(canvas, percentX, baseline, percentText);
        context.drawString(canvas, batteryX, baseline, batteryText);
        if (iconWidth > 0) {
            drawBattery(canvas, paint, (int) color);
        }
        canvas.restore();
    }

    /**
     * A battery outline with a nub on the right, filled in proportion to the level.
     */
    private void drawBattery(Canvas canvas, Paint paint, int color) {
        final float half = lineHeight * 0.48f;
        final float stroke = Math.max(1f, lineHeight * 0.1f);
        final float bodyRight = iconX + iconWidth - stroke * 1.5f;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(iconX + stroke / 2, -half, bodyRight, half, stroke, stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyRight, -half / 2, iconX + iconWidth, half / 2, paint);
        final float inLeft = iconX + stroke * 2;
        final float inRight = bodyRight - stroke * 1.5f;
        final float inTop = -half + stroke * 1.5f;
        final float inBottom = half - stroke * 1.5f;
        if (inRight > inLeft && inBottom > inTop) {
            canvas.drawRect(inLeft, inTop, inLeft + battery * (inRight - inLeft) / 100f, inBottom, paint);
        }
    }

    /**
     * The footer font, fitted to the footer size, with the widths needed to tell in advance
     * whether the footer texts fit on one line. Built again when one of its inputs changes.
     */
    static final class LabelLayout {
        final int size;
        final boolean bold;
        /**
         * The font family.
         */
        final String textColor;
        final long version;
        private final List<FontDescriptor> families;
        private final int fontSize;
        private final int gap;
        private final int timeWidth;
        private final int digitWidth;
        private final int separatorWidth;
        private final int percentWidth;
        private final int iconWidth;

        LabelLayout(Context context, String textColor, boolean bold, int size, long version) {
            this.textColor = textColor;
            this.bold = bold;
            this.size = size;
            this.version = version;
            families = Collections.singletonList(FontDescriptor.fromId(textColor));
            final PageRenderer measure = new PageRenderer(context, new PageRenderer.RenderSize(0, 0, 0, 0, 0, 0), 0);
            // The largest font size (from size + 2 down, not below 6) whose text height fits the
            // footer size with a pixel or two to spare.
            final int limit = size < 9 ? size - 1 : size - 2;
            int fit = size + 2;
            while (true) {
                measure.setFont(families, fit, bold, false, false, false, false);
                if (measure.getTextHeight() <= limit || fit <= 6) {
                    break;
                }
                --fit;
            }
            fontSize = fit;
            gap = Math.max(2, measure.getTextHeight());
            final java.text.DateFormat format = DateFormat.getTimeFormat(context);
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, 58);
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            final int morning = measure.stringWidth(format.format(calendar.getTime()));
            calendar.set(Calendar.HOUR_OF_DAY, 22);
            timeWidth = Math.max(morning, measure.stringWidth(format.format(calendar.getTime())));
            digitWidth = measure.stringWidth("8");
            separatorWidth = measure.stringWidth(" / ");
            percentWidth = measure.stringWidth("100%");
            iconWidth = measure.getTextHeight() * 2;
        }

        void applyStyle(PageRenderer context) {
            context.setFont(families, fontSize, bold, false, false, false, false);
        }

        /**
         * The width of a one-line footer with the clock and the given parts; page numbers are
         * counted with as many digits as the page count has (three without a count).
         */
        int measureWidth(PagesInfo pageInfo, boolean showPages, boolean showPercentage, FooterSettings.IndicatorDisplay battery) {
            int width = timeWidth + gap;
            if (battery != FooterSettings.IndicatorDisplay.none) {
                width += joined(battery.showPercentage ? percentWidth : 0, battery.showIcon ? iconWidth : 0, gap) + gap;
            }
            if (showPages) {
                int digits = 1;
                for (int total = pageInfo != null ? pageInfo.total : 999; total >= 10; total /= 10) {
                    ++digits;
                }
                width += 2 * digits * digitWidth + separatorWidth + gap;
            }
            if (showPercentage) {
                width += percentWidth + (showPages ? gap / 2 : gap);
            }
            return width;
        }
    }
}
