/*
 * Shows one page. Every hook passes this page's index to the host, the last index is the page
 * itself, and the full view width is available for fitting.
 */
package render.pages;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import geometry.Link;
import geometry.TextElement;

/**
 * Purpose: Single page layout (one column).
 */
public final class SinglePage extends PageBase {
    public SinglePage(PageHost host, int pageIndex) {
        super(host, pageIndex);
    }

    @Override
    protected List<Link> getLayoutRows() {
        return host.getLayoutRowsAt(pageIndex);
    }

    @Override
    protected List<TextElement> getRegionRows() {
        return host.getRegionRowsAt(pageIndex);
    }

    @Override
    public boolean hasText(String text) {
        return host.pageHasText(pageIndex, text);
    }

    @Override
    protected List<List<RectF>> findText(String query) {
        return host.findTextAt(pageIndex, query);
    }

    /**
     * Draws into bounds as given and ignores scale and zoom, since both callers in PageBase
     * already size bounds from them.
     */
    @Override
    protected void drawPage(Bitmap bitmap, Rect bounds, float scale, float zoom) {
        host.drawPageBitmap(bitmap, pageIndex, host.getPageSource(pageIndex), bounds);
    }

    @Override
    public int getLastIndex() {
        return pageIndex;
    }

    @Override
    protected int getViewWidth() {
        return width;
    }

    @Override
    public float getPageHeight() {
        // Page size in page units; together with getPageWidth it sets the fit scale in PageBase.
        return host.getPageHeightAt(pageIndex);
    }

    @Override
    public float getPageWidth() {
        return host.getPageWidthAt(pageIndex);
    }
}
