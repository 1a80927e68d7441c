package app.util;

/**
 * How far a book has been read: numerator out of denominator (for example page 12 of 300).
 */
public final class Range {
    public final long numerator;
    public final long denominator;

    private Range(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * A denominator of 0 or less gives null, since no progress can be told.
     */
    public static Range of(long numerator, long denominator) {
        if (denominator <= 0) {
            return null;
        }
        return new Range(Math.max(0, Math.min(numerator, denominator)), denominator);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range)) {
            return false;
        }
        final Range other = (Range) o;
        return numerator == other.numerator && denominator == other.denominator;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(numerator) * 31 + Long.hashCode(denominator);
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
