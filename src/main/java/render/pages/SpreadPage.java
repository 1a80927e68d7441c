/*
 * Shows a page and the next one side by side as one wide page, or only the page when it is the
 * last. The combined width is the sum of both and the height is the taller of the two. The shorter
 * page is centred vertically and the right page is pushed to the right edge of the fitted area,
 * leaving the column gap between them. Row, region and search geometry from both pages is merged
 * into one page-unit space using those shifts.
 */
package render.pages;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import geometry.Link;
import geometry.TextElement;

import app.reader.display.ReaderDisplaySettings;

/**
 * Purpose: Split-page layout with two adjacent columns.
 */
public final class SpreadPage extends PageBase {
    public SpreadPage(PageHost host, int pageIndex) {
        super(host, pageIndex);
    }

    /**
     * Column gap in pixels, read from the display settings on each call; it is reserved from the
     * view width before fitting.
     */
    private int getSpacing() {
        return ReaderDisplaySettings.instanceFor(host.view.getContext()).columnSpacing.getInt();
    }

    @Override
    protected List<Link> getLayoutRows() {
        List<Link> left = host.getLayoutRowsAt(pageIndex);
        if ((host.getPageCount() - 1) == pageIndex) {
            return left;
        }
        // Half the height difference centres the shorter page: a positive value pushes the left
        // page down, a negative one the right page. Example: heights 800 and 900 give 50, so left
        // rows move down 50.
        float verticalShift = 0.5f * (host.getPageHeightAt(pageIndex + 1) - host.getPageHeightAt(pageIndex));
        float upperPush = Math.max(0.0f, verticalShift);
        float lowerShift = Math.max(0.0f, -verticalShift);
        // The fitted area in page units includes the gap, so shift is roughly the left page width
        // plus the gap divided by scale. Example: two 600-wide pages, a 40 px gap and scale 2 give
        // 620.
        float totalWidth = (width - getLeftOffset() - getRightOffset()) / scale;
        float shift = totalWidth - host.getPageWidthAt(pageIndex + 1);
        List<Link> right = host.getLayoutRowsAt(pageIndex + 1);
        List<Link> joined = new ArrayList<>(left.size() + right.size());
        for (Link link : left) {
            joined.add(link.withRegions(link.offsetRegions(0.0f, upperPush)));
        }
        for (Link link : right) {
            joined.add(link.withRegions(link.offsetRegions(shift, lowerShift)));
        }
        return joined;
    }

    @Override
    protected List<TextElement> getRegionRows() {
        List<TextElement> left = host.getRegionRowsAt(pageIndex);
        if ((host.getPageCount() - 1) == pageIndex) {
            return left;
        }
        float verticalShift = 0.5f * (host.getPageHeightAt(pageIndex + 1) - host.getPageHeightAt(pageIndex));
        float upperPush = Math.max(0.0f, verticalShift);
        float lowerShift = Math.max(0.0f, -verticalShift);
        float totalWidth = (width - getLeftOffset() - getRightOffset()) / scale;
        float shift = totalWidth - host.getPageWidthAt(pageIndex + 1);
        List<TextElement> right = host.getRegionRowsAt(pageIndex + 1);
        List<TextElement> joined = new ArrayList<>(left.size() + right.size());
        for (TextElement region : left) {
            joined.add(region.offsetBy(0.0f, upperPush, 0));
        }
        for (TextElement region : right) {
            joined.add(region.offsetBy(shift, lowerShift, left.size()));
        }
        return joined;
    }

    @Override
    public boolean hasText(String text) {
        if (host.pageHasText(pageIndex, text)) {
            return true;
        }
        return ((host.getPageCount() - 1) == pageIndex)
                ? false
                : host.pageHasText(pageIndex + 1, text);
    }

    /**
     * Unlike the other hooks, this shifts the rects returned by the host in place instead of
     * copying them.
     */
    @Override
    protected List<List<RectF>> findText(String query) {
        List<List<RectF>> left = host.findTextAt(pageIndex, query);
        if ((host.getPageCount() - 1) == pageIndex) {
            return left;
        }
        float verticalShift = 0.5f * (host.getPageHeightAt(pageIndex + 1) - host.getPageHeightAt(pageIndex));
        float upperPush = Math.max(0.0f, verticalShift);
        float lowerShift = Math.max(0.0f, -verticalShift);
        float totalWidth = (width - getLeftOffset() - getRightOffset()) / scale;
        float shift = totalWidth - host.getPageWidthAt(pageIndex + 1);
        List<List<RectF>> right = host.findTextAt(pageIndex + 1, query);
        List<List<RectF>> joined = new ArrayList<>(left.size() + right.size());
        for (List<RectF> row : left) {
            for (RectF rect : row) {
                rect.top += upperPush;
                rect.bottom += upperPush;
            }
        }
        joined.addAll(left);
        for (List<RectF> row : right) {
            for (RectF rect : row) {
                rect.left += shift;
                rect.right += shift;
                rect.top += lowerShift;
                rect.bottom += lowerShift;
            }
        }
        joined.addAll(right);
        return joined;
    }

    @Override
    protected void drawPage(Bitmap bitmap, Rect bounds, float scale, float zoom) {
        Math.round(getSpacing() * zoom);
        if ((host.getPageCount() - 1) == pageIndex) {
            host.drawPageBitmap(bitmap, pageIndex, host.getPageSource(pageIndex), bounds);
            return;
        }
        // Sizes here are bitmap pixels at this zoom. The left page is anchored to bounds.left and
        // the right page to bounds.right, so the gap is whatever width remains. Example: scaled
        // heights 800 and 900 give delta 50, so the left page starts 50 px lower.
        int leftWidth = Math.round(host.getPageWidthAt(pageIndex) * scale * zoom);
        int rightWidth = Math.round(host.getPageWidthAt(pageIndex + 1) * scale * zoom);
        int leftHeight = Math.round(host.getPageHeightAt(pageIndex) * scale * zoom);
        int rightHeight = Math.round(host.getPageHeightAt(pageIndex + 1) * scale * zoom);
        int delta = (rightHeight - leftHeight) / 2;
        int leftTop = bounds.top + (delta > 0 ? delta : 0);
        host.drawPageBitmap(bitmap, pageIndex, host.getPageSource(pageIndex), new Rect(bounds.left, leftTop, bounds.left + leftWidth, leftTop + leftHeight));

        // A negative delta lowers the right page instead.
        int rightTop = bounds.top - (delta < 0 ? delta : 0);
        host.drawPageBitmap(bitmap, pageIndex + 1, host.getPageSource(pageIndex + 1), new Rect(bounds.right - rightWidth, rightTop, bounds.right, rightTop + rightHeight));
    }

    @Override
    public int getLastIndex() {
        // The last page has no partner, so it shows alone.
        return ((host.getPageCount() - 1) == pageIndex) ? pageIndex : pageIndex + 1;
    }

    @Override
    public int getSpacedWidth() {
        return super.getSpacedWidth() + getSpacing();
    }

    /**
     * Reserving the gap here shrinks the fit scale and offsets so the gap fits between the pages.
     */
    @Override
    protected int getViewWidth() {
        return width - getSpacing();
    }

    @Override
    public float getPageHeight() {
        return ((host.getPageCount() - 1) == pageIndex)
                ? host.getPageHeightAt(pageIndex)
                : Math.max(host.getPageHeightAt(pageIndex), host.getPageHeightAt(pageIndex + 1));
    }

    @Override
    public float getPageWidth() {
        return ((host.getPageCount() - 1) == pageIndex)
                ? host.getPageWidthAt(pageIndex)
                : host.getPageWidthAt(pageIndex) + host.getPageWidthAt(pageIndex + 1);
    }
}
