/*
 * Keeps a screen region as a list of bands: Android Rects that do not overlap vertically, ordered
 * top to bottom. Input rects are folded in one at a time. A band overlapped by a new rect is split
 * at the rect's top and bottom and widened to cover both horizontal extents, and uncovered
 * stretches get new bands. Same-width neighbours are then joined and vertical gaps bridged. The
 * bands serve hit tests, distance and bounds queries. draw turns each run of horizontally touching
 * bands into one polygon for a PageRenderer.
 */
package app.fonts;

import android.graphics.Canvas;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class RectRegion implements Region {
    private final LinkedList rects;

    /**
     * The caller's Rect objects are only read, never stored or modified; every stored band is a
     * new Rect.
     */
    public RectRegion(Collection collection) {
        rects = new LinkedList<>();
        for (android.graphics.Rect rect : (Collection<android.graphics.Rect>) collection) {
            addRect(rect);
        }
        mergeAdjacent();
    }

    /**
     * Traced example: with one band (0,0,100,10), adding (50,5,200,20) splits off (0,0,100,5). The
     * remaining part is widened to (0,5,200,10), and the tail (50,10,200,20) is appended. The
     * result is three ordered, disjoint bands.
     */
    private void addRect(android.graphics.Rect rect) {
        if (rects.isEmpty()) {
            rects.add(new android.graphics.Rect(rect));
            return;
        }
        int top = rect.top;
        int bottom = rect.bottom;
        int covered = top;
        java.util.ListIterator iterator = rects.listIterator();
        while (iterator.hasNext()) {
            android.graphics.Rect existing = (android.graphics.Rect) iterator.next();
            // Bands lying entirely above the new rect are left untouched.
            if (existing.bottom <= top) {
                continue;
            }
            int existingTop = existing.top;
            // Fills the vertical stretch between the covered point and the next band with a band
            // of the new rect's width, capped at the rect's bottom.
            if (existingTop > covered && covered < bottom) {
                android.graphics.Rect gap = new android.graphics.Rect(rect.left, covered, rect.right, Math.min(existingTop, bottom));
                // ListIterator.add inserts before the element next() would return. Stepping back
                // first places the new band ahead of existing, and the following next() returns
                // existing again so the cursor sits just after it.
                iterator.previous();
                iterator.add(gap);
                iterator.next();
                covered = gap.bottom;
            }
            if (existingTop >= bottom) {
                break;
            }
            // The part of the band above the new rect keeps its original width; only the
            // overlapping part is widened below.
            if (existingTop < top) {
                android.graphics.Rect piece = new android.graphics.Rect(existing);
                piece.bottom = top;
                existing.top = top;
                iterator.previous();
                iterator.add(piece);
                iterator.next();
            }
            // The cursor is already after existing, so this lower piece is inserted right after it
            // and revisited on the next loop pass. That pass leaves it unchanged, since its top
            // equals bottom and the loop stops.
            if (existing.bottom > bottom) {
                android.graphics.Rect piece = new android.graphics.Rect(existing);
                piece.top = bottom;
                existing.bottom = bottom;
                iterator.add(piece);
            }
            existing.left = Math.min(existing.left, rect.left);
            existing.right = Math.max(existing.right, rect.right);
            covered = existing.bottom;
        }
        // Any part of the new rect below all overlapping bands becomes a trailing band of its own
        // width.
        if (covered < bottom) {
            rects.add(new android.graphics.Rect(rect.left, covered, rect.right, bottom));
        }
        android.graphics.Rect first = (android.graphics.Rect) rects.getFirst();
        // Covers any part of the new rect above the first band or below the last band.
        if (top < first.top) {
            rects.add(0, new android.graphics.Rect(rect.left, top, rect.right, Math.min(bottom, first.top)));
        }
        android.graphics.Rect last = (android.graphics.Rect) rects.getLast();
        if (bottom > last.bottom) {
            rects.add(new android.graphics.Rect(rect.left, Math.max(top, last.bottom), rect.right, bottom));
        }
    }

    /**
     * Neighbouring bands with equal left and right are joined even across a vertical gap, since
     * the earlier band's bottom is simply extended. Otherwise, horizontally overlapping neighbours
     * separated by a gap get a bridging band over the horizontal intersection. Bands never overlap
     * vertically, so a bottom that differs from the next top always means a gap.
     */
    private void mergeAdjacent() {
        java.util.ListIterator iterator = rects.listIterator();
        android.graphics.Rect previous = null;
        while (iterator.hasNext()) {
            android.graphics.Rect current = (android.graphics.Rect) iterator.next();
            if (previous != null) {
                int previousLeft = previous.left;
                int currentLeft = current.left;
                if (previousLeft == currentLeft && previous.right == current.right) {
                    previous.bottom = current.bottom;
                    iterator.remove();
                    continue;
                }
                if (previous.bottom != current.top && currentLeft <= previous.right && previousLeft <= current.right) {
                    iterator.previous();
                    iterator.add(new android.graphics.Rect(Math.max(previous.left, current.left), previous.bottom,
                            Math.min(previous.right, current.right), current.top));
                    iterator.next();
                }
            }
            previous = current;
        }
    }

    @Override
    public List getRects() {
        // The list is new, but it holds the same Rect objects as the region.
        return new ArrayList<>(rects);
    }

    @Override
    public void draw(Canvas canvas, PageRenderer painter, int mode) {
        if (mode == 0) {
            return;
        }
        AbstractCollection remaining = new LinkedList<>(rects);
        while (!remaining.isEmpty()) {
            LinkedList segment = new LinkedList<>();
            Iterator iterator = remaining.iterator();
            android.graphics.Rect last = null;
            while (iterator.hasNext()) {
                android.graphics.Rect candidate = (android.graphics.Rect) iterator.next();
                // A run ends at the first band that does not overlap the previous one
                // horizontally; touching edges still count as overlapping. For example,
                // (0,0,50,10) followed by (60,10,100,20) gives two separate polygons.
                if (last != null && (last.left > candidate.right || candidate.left > last.right)) {
                    break;
                }
                iterator.remove();
                segment.add(candidate);
                last = candidate;
            }
            LinkedList xs = new LinkedList();
            LinkedList ys = new LinkedList();
            java.util.ListIterator edges = segment.listIterator();
            android.graphics.Rect rect = (android.graphics.Rect) edges.next();
            // The outline goes down the right edges, 2 pixels outside the bands, then back up the
            // left edges, 2 pixels outside. It ends at the first band's top with no margin there.
            // At each width change a horizontal step is added. The step is pushed 2 pixels lower
            // when the band above is wider, so that band keeps its margin.
            int x = rect.right + 2;
            xs.add(Integer.valueOf(x));
            ys.add(Integer.valueOf(rect.top));
            while (edges.hasNext()) {
                rect = (android.graphics.Rect) edges.next();
                int nextX = rect.right + 2;
                if (nextX != x) {
                    int y = rect.top;
                    if (nextX < x) {
                        y += 2;
                    }
                    xs.add(Integer.valueOf(x));
                    ys.add(Integer.valueOf(y));
                    xs.add(Integer.valueOf(nextX));
                    ys.add(Integer.valueOf(y));
                }
                x = nextX;
            }
            xs.add(Integer.valueOf(x));
            ys.add(Integer.valueOf(rect.bottom + 2));
            // After the forward walk the cursor is past the last band, so previous() returns that
            // band to start the upward walk.
            android.graphics.Rect back = (android.graphics.Rect) edges.previous();
            int leftX = back.left - 2;
            xs.add(Integer.valueOf(leftX));
            ys.add(Integer.valueOf(back.bottom + 2));
            while (edges.hasPrevious()) {
                back = (android.graphics.Rect) edges.previous();
                int nextLeftX = back.left - 2;
                if (nextLeftX != leftX) {
                    int bottomY = back.bottom;
                    // Walking upward, the step sits 2 pixels below the upper band's bottom when
                    // that band reaches farther left, mirroring the right-side rule.
                    if (nextLeftX <= leftX) {
                        bottomY += 2;
                    }
                    xs.add(Integer.valueOf(leftX));
                    ys.add(Integer.valueOf(bottomY));
                    xs.add(Integer.valueOf(nextLeftX));
                    ys.add(Integer.valueOf(bottomY));
                }
                leftX = nextLeftX;
            }
            xs.add(Integer.valueOf(leftX));
            ys.add(Integer.valueOf(back.top));
            int[] xsArr = new int[xs.size()];
            int[] ysArr = new int[ys.size()];
            Iterator xsIt = xs.iterator();
            int xsIndex = 0;
            int ysIndex = 0;
            while (xsIt.hasNext()) {
                xsArr[xsIndex] = ((Integer) xsIt.next()).intValue();
                xsIndex = xsIndex + 1;
            }
            Iterator ysIt = ys.iterator();
            while (ysIt.hasNext()) {
                ysArr[ysIndex] = ((Integer) ysIt.next()).intValue();
                ysIndex = ysIndex + 1;
            }
            if ((mode & 2) == 2) {
                painter.fillPolygon(canvas, xsArr, ysArr);
            }
            if ((mode & 1) == 1) {
                painter.drawPolygonOutline(canvas, xsArr, ysArr);
            }
        }
    }

    @Override
    public boolean isOutside(int x, int y) {
        for (android.graphics.Rect rect : (LinkedList<android.graphics.Rect>) rects) {
            // Returns true as soon as any band ends above y, or starts above y and ends left of x.
            // A region with no bands returns false.
            if (rect.bottom >= y && (rect.top >= y || rect.right >= x)) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public int distanceTo(int x, int y) {
        Iterator iterator = rects.iterator();
        int best = Integer.MAX_VALUE;
        while (iterator.hasNext()) {
            android.graphics.Rect rect = (android.graphics.Rect) iterator.next();
            int left = rect.left;
            int dy = 0;
            int dx;
            if (left > x) {
                dx = left - x;
            } else {
                int right = rect.right;
                dx = right < x ? x - right : 0;
            }
            int top = rect.top;
            if (top > y) {
                dy = top - y;
            } else {
                int bottom = rect.bottom;
                if (bottom < y) {
                    dy = y - bottom;
                }
            }
            best = Math.min(best, Math.max(dx, dy));
            if (best == 0) {
                break;
            }
        }
        return best;
    }

    /**
     * Returns one rect enclosing every band. With no bands its left and top stay Integer.MAX_VALUE
     * and its right and bottom stay Integer.MIN_VALUE.
     */
    public List getBounds() {
        Iterator iterator = rects.iterator();
        int minLeft = Integer.MAX_VALUE;
        int minTop = Integer.MAX_VALUE;
        int maxRight = Integer.MIN_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        while (iterator.hasNext()) {
            android.graphics.Rect rect = (android.graphics.Rect) iterator.next();
            minLeft = Math.min(minLeft, rect.left);
            maxRight = Math.max(maxRight, rect.right);
            minTop = Math.min(minTop, rect.top);
            maxBottom = Math.max(maxBottom, rect.bottom);
        }
        return Collections.singletonList(new android.graphics.Rect(minLeft, minTop, maxRight, maxBottom));
    }
}
