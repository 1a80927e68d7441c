package app.scroll;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Picks the tick positions drawn on the bar between two ends. Marks of a lower level are placed
 * first; a mark is kept only when it stays a minimum gap away from every tick already placed.
 */
final class BookmarkTicks {
    private final int start;
    private final int end;
    private final float minGap;
    private final TreeMap<Integer, TreeSet<Integer>> byLevel = new TreeMap<>();

    /**
     * marksPer100Dp is how many marks fit into 100 dp: 0 or less keeps only the ends, 21 or more
     * keeps every mark.
     */
    BookmarkTicks(int start, int end, float density, int marksPer100Dp) {
        this.start = start;
        this.end = end;
        if (marksPer100Dp >= 21) {
            minGap = 0;
        } else if (marksPer100Dp <= 0) {
            minGap = Float.POSITIVE_INFINITY;
        } else {
            minGap = density * 100 / marksPer100Dp;
        }
    }

    /**
     * Only positions strictly between the ends count; the ends are always ticks.
     */
    void add(int position, int level) {
        if (position > start && position < end) {
            byLevel.computeIfAbsent(level, key -> new TreeSet<>()).add(position);
        }
    }

    TreeSet<Integer> getPositions() {
        final TreeSet<Integer> placed = new TreeSet<>();
        placed.add(start);
        placed.add(end);
        for (TreeSet<Integer> level : byLevel.values()) {
            for (int position : level) {
                final int before = placed.floor(position);
                final int after = placed.ceiling(position);
                if (position - before >= minGap && after - position >= minGap) {
                    placed.add(position);
                }
            }
        }
        return placed;
    }
}
