/*
 * Chooses which tick positions to draw along the bar so ticks stay at least minGap pixels apart.
 * Marks are grouped by TOC level in a TreeMap, so spacedPositions visits lower level numbers first
 * and they claim space first. A candidate is kept only if it is far enough from the nearest kept
 * tick on both sides, and the bar ends are always kept.
 */
package app.progress;


import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

final class TickPlacer {
    private final int start;
    private final int end;
    private final float minGap;
    private final TreeMap marks = new TreeMap();

    TickPlacer(int start, int end, float density, int marksPer100Dp) {
        this.start = start;
        this.end = end;
        // 21 disables the spacing, so every mark is kept
        this.minGap =
                marksPer100Dp == 21
                        ? 0.0f
                        : marksPer100Dp <= 0 ? Float.POSITIVE_INFINITY : (density * 100.0f) / marksPer100Dp;
    }

    public static TreeSet newSet(Integer num) {
        return new TreeSet();
    }

    void addMark(int position, int level) {
        // Only positions strictly inside the bar are stored; duplicates within a level collapse in
        // the set.
        if (position > this.start && position < this.end) {
            ((TreeSet)
                            this.marks.computeIfAbsent(
                                    Integer.valueOf(level), key -> newSet((Integer) key)))
                    .add(Integer.valueOf(position));
        }
    }

    TreeSet spacedPositions() {
        TreeSet treeSet = new TreeSet();
        treeSet.add(Integer.valueOf(this.start));
        treeSet.add(Integer.valueOf(this.end));
        Iterator it = this.marks.values().iterator();
        while (it.hasNext()) {
            Iterator it2 = ((TreeSet) it.next()).iterator();
            while (it2.hasNext()) {
                int position = ((Integer) it2.next()).intValue();
                // floor and ceiling are never null here, because start and end are in the set and
                // every stored position lies between them.
                int lower = ((Integer) treeSet.floor(Integer.valueOf(position))).intValue();
                int upper = ((Integer) treeSet.ceiling(Integer.valueOf(position))).intValue();
                // Measured against kept ticks only, so an earlier mark that was rejected blocks
                // nothing.
                if (position - lower >= this.minGap && upper - position >= this.minGap) {
                    treeSet.add(Integer.valueOf(position));
                }
            }
        }
        return treeSet;
    }
}
