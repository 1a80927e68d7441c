/*
 * Base for a displayed page or page pair: it fits the page content into the view inside optional
 * insets, lazily builds scaled layout rows, text regions, bookmark link areas and search
 * highlights, and renders zoomed tiles in the background. Layout runs once on the host executor
 * through scheduleLayout, which posts one waiting callback when done. Tiles render on one executor
 * shared by all pages, and a TileCache accepts a finished tile only while it is still the pending
 * one. Subclasses supply page-unit sizes, geometry and drawing; this class scales geometry with
 * host.scaleRect.
 */
package render.pages;

import geometry.Hittable;
import geometry.Link;
import geometry.LinkArea;
import geometry.TextElement;

import render.BitmapAllocator;

import zoom.ZoomState;

import util.ColorUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;

/**
 * Purpose: Base render task for a page (text, layout, bitmap, tile cache).
 */
public abstract class PageBase {
    /**
     * Static, so tile renders from every page run one at a time in submission order.
     */
    private static final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate locks let tile state, region rows, layout rows and highlights be built without
     * blocking one another.
     */
    private final Object cacheLock = new Object();
    private final Object regionsLock = new Object();
    private final Object layoutLock = new Object();
    private final Object highlightLock = new Object();
    protected final PageHost host;
    public final int width;
    public final int height;
    protected final int pageIndex;
    private final TileCache tileCache;
    /**
     * Null until the first layout finishes, then never reset.
     */
    private volatile List<Link> pageLayouts;
    private volatile List<LinkArea> cachedRegions;
    private volatile List<TextElement> sizedRegions;
    private volatile List<List<RectF>> highlights;
    private volatile String lastQuery;

    private final int marginLeft;
    private final int marginRight;
    private final int marginTop;
    private final int marginBottom;
    protected final float scale;
    /**
     * pendingCallback, pendingRender and destroyed are guarded by this object's monitor;
     * pendingRender is never cleared, so layout is queued at most once.
     */
    private Runnable pendingCallback;
    private Runnable pendingRender;
    private boolean destroyed;

    public PageBase(PageHost host, int pageIndex) {
        this.host = host;
        // View size is read once here; later size changes do not reach this object.
        this.width = host.view.getWidth();
        this.height = host.view.getMainAreaHeight();
        this.pageIndex = pageIndex;
        this.tileCache = new TileCache();

        if (host.layoutSettings.isMarginsEnabled()) {
            this.marginTop = host.view.getTopInset();
            this.marginBottom = host.view.getBottomInset();
            this.marginLeft = host.view.getLeftInset();
            this.marginRight = host.view.getRightInset();
        } else {
            this.marginTop = 0;
            this.marginBottom = 0;
            this.marginLeft = 0;
            this.marginRight = 0;
        }

        // The smaller ratio makes the whole page fit. Example: a 1000x1600 area for a 500x1000
        // page gives min(2.0, 1.6) = 1.6.
        float scaleX = (getViewWidth() - marginLeft - marginRight) * 1.0f / getPageWidth();
        float scaleY = (height - marginTop - marginBottom) * 1.0f / getPageHeight();
        this.scale = Math.min(scaleX, scaleY);
    }

    /**
     * A bitmap of the page at one zoom around one fixed point; construction queues its render, and
     * the bitmap stays null until drawing completes.
     */
    public final class Tile {
        private final float margin = 0.3f;
        private volatile Bitmap bitmap = null;
        public final PointF origin = new PointF();
        public final float zoom;
        private final TileCache owner;

        public Tile(TileCache owner, ZoomState position) {
            this.owner = owner;
            this.origin.set(position.fixedPoint);
            this.zoom = position.scale;
            executor().execute(() -> renderTile());
        }

        /**
         * Page-unit x of the zoomed view's left edge: the overflow (zoom-1)*origin.x minus the
         * left offset, floored at 0, converted to page units and divided by zoom. Example: zoom 2,
         * origin.x 300 and left offset 100 give 200 px of overflow.
         */
        private float offsetX() {
            float zoomedLeft = (zoom - 1.0f) * origin.x - getLeftOffset();
            if (zoomedLeft < 0.0f) {
                zoomedLeft = 0.0f;
            }
            return (zoomedLeft * getPageWidth() / getWidthPx()) / zoom;
        }

        /**
         * The y counterpart of offsetX.
         */
        private float offsetY() {
            float zoomedTop = (zoom - 1.0f) * origin.y - getTopOffset();
            if (zoomedTop < 0.0f) {
                zoomedTop = 0.0f;
            }
            return (zoomedTop * getPageHeight() / getHeightPx()) / zoom;
        }

        private void renderTile() {
            doRender();
        }

        private void doRender() {
            // With no view size nothing is drawn and the owner is not notified.
            if (width <= 0 || height <= 0) {
                return;
            }
            Bitmap buffer = BitmapAllocator.allocate(width, height, host.isNightMode());
            // The target rect is the fitted page scaled by zoom about origin. Example: zoom 2,
            // origin.x 300, left offset 100 gives left 300*(1-2)+100 = -200.
            float adjustedLeft = origin.x * (1.0f - zoom) + getLeftOffset();
            float adjustedTop = origin.y * (1.0f - zoom) + getTopOffset();
            Rect targetRect = new Rect(
                    Math.round(adjustedLeft),
                    Math.round(adjustedTop),
                    Math.round(adjustedLeft + (zoom * (width - getLeftOffset() - getRightOffset()))),
                    Math.round(adjustedTop + (zoom * (height - getTopOffset() - getBottomOffset())))
            );

            try {
                float offsetX = offsetX();
                float offsetY = offsetY();

                float cropX = origin.x * (1.0f - 1.0f / zoom) - offsetX / getPageWidth() * getWidthPx();
                cropX = (cropX * zoom) - getLeftOffset();

                float cropY = origin.y * (1.0f - 1.0f / zoom) - offsetY / getPageHeight() * getHeightPx();
                cropY = (cropY * zoom) - getTopOffset();

                float offsetXClamped = cropX;
                float offsetYClamped = cropY;

                // fullscreen and stretch replace both crop offsets, tileVertically only x,
                // tileHorizontally only y; other styles draw with the crop values.
                switch (PageDrawer.layoutOf(host.view.getStyle())) {
                    case fullscreen:
                    case stretch:
                        offsetXClamped = (-Math.round(getLeftOffset()) - offsetX / getPageWidth() * getWidthPx()) * zoom;
                        offsetYClamped = (-Math.round(getTopOffset()) - offsetY / getPageHeight() * getHeightPx()) * zoom;
                        break;
                    case tileVertically:
                        offsetXClamped = (-Math.round(getLeftOffset()) - offsetX / getPageWidth() * getWidthPx()) * zoom;
                        break;
                    case tileHorizontally:
                        offsetYClamped = (-Math.round(getTopOffset()) - offsetY / getPageHeight() * getHeightPx()) * zoom;
                        break;
                    default:
                        break;
                }

                // Background first, then page content into targetRect; the bitmap field is set
                // only after both, so getBitmap returns either null or a finished tile.
                PageDrawer.draw(host.view, new Canvas(buffer), offsetXClamped, offsetYClamped, zoom);
                drawPage(buffer, targetRect, scale, zoom);
                bitmap = buffer;

                System.gc();
                System.gc();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            owner.onTileReady(this);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Holds at most one ready and one pending tile, guarded by the page's cacheLock. A finished
     * pending tile becomes ready, and a new request replaces the pending one without touching
     * ready.
     */
    public class TileCache {
        private volatile Tile ready = null;
        private volatile Tile pending = null;

        public void clearTiles() {
            synchronized (lockOf(PageBase.this)) {
                ready = null;
                pending = null;
            }
        }

        /**
         * Returns the last finished tile, possibly null, and starts a render only when both slots
         * are empty. While either slot is filled, new zoom states start only through requestTile
         * or prepareTile.
         */
        public Tile getTile(ZoomState position) {
            synchronized (lockOf(PageBase.this)) {
                if (ready == null && pending == null) {
                    requestTile(position);
                }
                return ready;
            }
        }

        /**
         * A tile that is no longer pending is dropped; an accepted one asks the view to redraw via
         * postInvalidate, outside the lock.
         */
        public void onTileReady(Tile tile) {
            synchronized (lockOf(PageBase.this)) {
                if (tile == pending) {
                    ready = pending;
                    pending = null;
                } else {
                    return;
                }
            }
            host.view.postInvalidate();
        }

        /**
         * Skipped when caching is off. A pending tile with an equal fixed point and exactly equal
         * scale is kept; otherwise a new tile, whose render queues at once, replaces it.
         */
        public void requestTile(ZoomState position) {
            Tile tile;
            if (!host.isCachingEnabled()) {
                return;
            }
            synchronized (lockOf(PageBase.this)) {
                tile = pending;
                if (!(tile != null && tile.origin.equals(position.fixedPoint) && tile.zoom == position.scale)) {
                    tile = new Tile(this, position);
                    pending = tile;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * A layout failure stores an empty row list so layout still counts as done; then any waiting
     * callback is posted through the view and cleared under this object's lock.
     */
    private void runLayoutTask() {
        try {
            computeLayout();
        } catch (Exception e) {
            e.printStackTrace();
            pageLayouts = Collections.emptyList();
        }
        synchronized (this) {
            Runnable callback = pendingCallback;
            if (callback != null) {
                host.view.post(callback);
            }
            pendingCallback = null;
        }
    }

    /**
     * Double-checked under layoutLock so rows are scaled once; one scratch list is filled with a
     * row's scaled rects and cleared after withRegions.
     */
    private List<Link> computeLayout() {
        if (pageLayouts == null) {
            synchronized (layoutLock) {
                if (pageLayouts == null) {
                    List<Link> rows = getLayoutRows();
                    List<Link> scaled = new ArrayList<Link>(rows.size());
                    List<RectF> regions = new ArrayList<RectF>();
                    for (Link row : rows) {
                        for (RectF rect : row.regions) {
                            regions.add(host.scaleRect(rect, scale, pageIndex));
                        }
                        scaled.add(row.withRegions(regions));
                        regions.clear();
                    }
                    pageLayouts = scaled;
                }
            }
        }
        return pageLayouts;
    }

    static Object lockOf(PageBase page) {
        return page.cacheLock;
    }

    static ExecutorService executor() {
        return renderExecutor;
    }

    /**
     * Keeps bookmarks whose start paragraph index is at least getIndex and whose end paragraph
     * index is at most getLastIndex; no bookmarks or no regions gives an empty list.
     */
    private List<LinkArea> buildHyperlinks() {
        List<Bookmark> bookmarks = host.getBookmarks();
        if (bookmarks.isEmpty()) {
            return Collections.emptyList();
        }
        List<TextElement> regions = getRegions();
        if (regions.isEmpty()) {
            return Collections.emptyList();
        }
        List<LinkArea> links = new ArrayList<LinkArea>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getStart() == null || bookmark.getStart().getParagraphIndex() < getIndex() || bookmark.getEnd().getParagraphIndex() > getLastIndex()) {
                continue;
            }
            LinkArea link = buildHyperlink(regions, bookmark);
            if (link != null) {
                links.add(link);
            }
        }
        return links;
    }

    /**
     * Elements are compared by paragraph index, then by charOffset against the bookmark's element
     * index. The area holds the original bookmark rather than the resolved one, and no covered
     * rects gives null.
     */
    private LinkArea buildHyperlink(List<TextElement> elements, Bookmark bookmark) {
        Bookmark resolved = host.resolveBookmark(bookmark);
        if (resolved == null) {
            return null;
        }
        // Collect the regions of the elements covered by the bookmark
        List<RectF> rects = new ArrayList<RectF>();
        for (TextElement element : elements) {
            if (element.paragraphIndex < resolved.getStart().getParagraphIndex()
                    || element.paragraphIndex == resolved.getStart().getParagraphIndex() && element.charOffset < resolved.getStart().getElementIndex()) {
                continue;
            }
            if (element.paragraphIndex > resolved.getEnd().getParagraphIndex()
                    || element.paragraphIndex == resolved.getEnd().getParagraphIndex() && element.charOffset > resolved.getEnd().getElementIndex()) {
                // Stopping here relies on elements being ordered by paragraph, then by offset.
                break;
            }
            rects.addAll(element.regions);
        }
        if (rects.isEmpty()) {
            return null;
        }
        return new LinkArea(bookmark, rects);
    }

    /**
     * An exact hit returns at once; otherwise the closest element within slop squared plus one
     * wins, with later ones winning ties. Example: slop 20 accepts distances up to 401.
     */
    private static Hittable nearestElement(List<? extends Hittable> elements, PointF point, float slop) {
        float nearest = slop * slop + 1.0f;
        Hittable nearestElement = null;

        for (Hittable element : elements) {
            float dist = element.distanceTo(point);
            if (dist == 0.0f) {
                return element;
            }
            if (dist <= nearest) {
                nearestElement = element;
                nearest = dist;
            }
        }
        return nearestElement;
    }

    /**
     * Top margin plus half the unused height. Example: height 1600, a page 1400 px tall and
     * margins 50 and 30 give (1600-1400-80)/2+50 = 110.
     */
    public float getTopOffset() {
        return (height - getHeightPx() - marginTop - marginBottom) * 0.5f + marginTop;
    }

    public Tile findTile(ZoomState position) {
        return getTileCache().getTile(position);
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public void invalidateRegions() {
        cachedRegions = null;
    }

    public void prepareTile(ZoomState position) {
        tileCache.requestTile(position);
    }

    /**
     * Draws the page at zoom 1 over a black (night mode) or white fill, inside the rect left by
     * the four offsets; returns false if anything threw.
     */
    public boolean renderToBitmap(Bitmap bitmap) {
        bitmap.eraseColor(host.isNightMode() ? Color.BLACK : Color.WHITE);
        try {
            PageDrawer.draw(host.view, new Canvas(bitmap), 0.0f, 0.0f, 1.0f);
            drawPage(bitmap, new Rect(
                    Math.round(getLeftOffset()),
                    Math.round(getTopOffset()),
                    bitmap.getWidth() - Math.round(getRightOffset()),
                    bitmap.getHeight() - Math.round(getBottomOffset())
            ), scale, 1.0f);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final int getIndex() {
        return pageIndex;
    }

    /**
     * Posts the callback at once if layout is done. Otherwise it stores the callback, replacing an
     * unposted one, and queues the layout task the first time. Does nothing after cancel; a null
     * callback just starts layout.
     */
    public synchronized void scheduleLayout(Runnable callback) {
        if (destroyed) {
            return;
        }
        if (pageLayouts != null) {
            if (callback != null) {
                host.view.post(callback);
            }
            return;
        }
        if (callback != null) {
            pendingCallback = callback;
        }
        if (pendingRender == null) {
            pendingRender = () -> runLayoutTask();
            host.executor.execute(pendingRender);
        }
    }

    /**
     * Same double-checked scaling as computeLayout, under regionsLock; each element is rebuilt
     * with scaled rects and its other fields copied.
     */
    List<TextElement> getRegions() {
        if (sizedRegions == null) {
            synchronized (regionsLock) {
                if (sizedRegions == null) {
                    List<TextElement> regions = getRegionRows();
                    List<TextElement> scaled = new ArrayList<TextElement>(regions.size());
                    List<RectF> rect = new ArrayList<RectF>();
                    for (TextElement element : regions) {
                        for (RectF src : element.regions) {
                            rect.add(host.scaleRect(src, scale, pageIndex));
                        }
                        scaled.add(new TextElement(rect, element.kind, element.paragraphIndex,
                                element.length, element.elementIndex, element.charOffset));
                        rect.clear();
                    }
                    sizedRegions = scaled;
                }
            }
        }
        return sizedRegions;
    }

    /**
     * Does not wait: returns true only once layout has finished.
     */
    public boolean ensureLayout() {
        scheduleLayout(null);
        return pageLayouts != null;
    }

    /**
     * Not locked: two threads may both build the list, and the later write stays.
     */
    public List<LinkArea> getHyperlinks() {
        List<LinkArea> links = cachedRegions;
        if (links == null) {
            links = buildHyperlinks();
            cachedRegions = links;
        }
        return links;
    }

    /**
     * Removes the queued layout task; one already running still finishes but finds no callback to
     * post.
     */
    synchronized void cancel() {
        destroyed = true;
        pendingCallback = null;
        Runnable runnable = pendingRender;
        if (runnable != null) {
            host.executor.remove(runnable);
        }
    }

    /**
     * Counts only areas whose style exists and has a valid background; the style map is rebuilt
     * from the library on each call. Exact hits, limits and ties work as in nearestElement.
     */
    public Bookmark findLinkAt(PointF point) {
        List<LinkArea> hyperlinks = getHyperlinks();
        if (hyperlinks.isEmpty()) {
            return null;
        }
        Map<Long, HighlightingStyle> map = BookIndex.bookMap(host.view.getContext());
        float slop = ViewConfiguration.get(host.view.getContext()).getScaledEdgeSlop();
        float nearest = slop * slop + 1.0f;
        LinkArea nearestArea = null;

        for (LinkArea area : hyperlinks) {
            HighlightingStyle style = map.get(area.bookmark.getStyleId());
            if (style == null || !ColorUtils.isValid(style.background)) {
                continue;
            }
            float dist = area.distanceTo(point);
            if (dist == 0.0f) {
                return area.bookmark;
            }
            if (dist <= nearest) {
                nearestArea = area;
                nearest = dist;
            }
        }
        if (nearestArea != null) {
            return nearestArea.bookmark;
        }
        return null;
    }

    /**
     * Reads finished layout only and does not schedule it, so it returns null until layout has
     * run.
     */
    public Link findLineAt(PointF point) {
        float slop = ViewConfiguration.get(host.view.getContext()).getScaledEdgeSlop();
        List<Link> rows = pageLayouts;
        if (rows != null) {
            return (Link) nearestElement(rows, point, slop);
        }
        return null;
    }

    /**
     * The document link (to a page or an address) nearest to the point within the edge slop, on
     * the page or pages shown; null when there is none.
     */
    public entity.Link findDocumentLink(PointF point) {
        float slop = ViewConfiguration.get(host.view.getContext()).getScaledEdgeSlop();
        float nearest = slop * slop + 1.0f;
        entity.Link nearestLink = null;
        // Rects are scaled for the page each link comes from, so a pair searches both pages; an
        // exact hit does not end the search.
        for (int index = pageIndex; index <= getLastIndex(); index++) {
            for (entity.Link link : host.getLinksAt(index)) {
                List<RectF> rects = new ArrayList<RectF>(link.rects.size());
                for (RectF rect : link.rects) {
                    rects.add(host.scaleRect(rect, scale, index));
                }
                float dist = new Link(rects).distanceTo(point);
                if (dist <= nearest) {
                    nearestLink = link;
                    nearest = dist;
                }
            }
        }
        return nearestLink;
    }

    public TextElement findRegionAt(PointF point) {
        float slop = ViewConfiguration.get(host.view.getContext()).getScaledEdgeSlop();
        List<TextElement> regions = getRegions();
        return (TextElement) nearestElement(regions, point, slop);
    }

    public int getSpacedWidth() {
        return getWidthPx();
    }

    public int getHeightPx() {
        return Math.round(getPageHeight() * scale);
    }

    public int getWidthPx() {
        return Math.round(getPageWidth() * scale);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Searches again only when the query changes and reuses the last result otherwise; a null
     * query gives an empty list without touching the cache. Results are unmodifiable.
     */
    public List<List<RectF>> getHighlights(String query) {
        if (query == null) {
            return Collections.emptyList();
        }

        synchronized (highlightLock) {
            if (!query.equals(lastQuery)) {
                lastQuery = query;
                List<List<RectF>> scaled = findText(query);
                List<List<RectF>> buffer = new ArrayList<List<RectF>>(scaled.size());
                for (List<RectF> lines : scaled) {
                    List<RectF> scaledLines = new ArrayList<RectF>(lines.size());
                    for (RectF rect : lines) {
                        scaledLines.add(host.scaleRect(rect, scale, pageIndex));
                    }
                    buffer.add(Collections.unmodifiableList(scaledLines));
                }
                highlights = Collections.unmodifiableList(buffer);
            }
            return highlights;
        }
    }

    public float getBottomOffset() {
        return (height - getHeightPx() - marginTop - marginBottom) * 0.5f + marginBottom;
    }

    /**
     * getViewWidth lets a subclass reserve width, such as the column gap, before centring.
     */
    public float getLeftOffset() {
        return (getViewWidth() - getWidthPx() - marginLeft - marginRight) * 0.5f + marginLeft;
    }

    public float getRightOffset() {
        return (getViewWidth() - getWidthPx() - marginLeft - marginRight) * 0.5f + marginRight;
    }

    /**
     * The abstract hooks return geometry and sizes in page units; this class applies the fit
     * scale.
     */
    protected abstract List<Link> getLayoutRows();

    protected abstract List<TextElement> getRegionRows();

    public abstract boolean hasText(String text);

    protected abstract List<List<RectF>> findText(String query);

    /**
     * scale is the fit scale and zoom is the tile zoom; bounds is already sized with both.
     */
    protected abstract void drawPage(Bitmap bitmap, Rect bounds, float scale, float zoom);

    public abstract int getLastIndex();

    protected abstract int getViewWidth();

    public abstract float getPageHeight();

    public abstract float getPageWidth();
}
