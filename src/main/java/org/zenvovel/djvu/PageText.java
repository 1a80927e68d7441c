/*
 * Declares what a page exposes as text: the full string and the word ranges within it. TextRange
 * is an immutable pair of offsets that compares and hashes by both values, so equal ranges can
 * serve as map keys or set members.
 */
package org.zenvovel.djvu;

import java.util.List;

import org.zenvovel.book.ObjectPrinter;

import app.position.IntHash;

interface PageText {
    final class TextRange {
        private final int start;
        private final int end;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        private boolean isSameRange(Object other) {
            if (!(other instanceof TextRange))
                return false;
            TextRange range = (TextRange) other;
            return start == range.start &&
                end == range.end;
        }

        private Object[] values() {
            return new Object[] {start, end};
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        /**
         * equals and hashCode both use exactly start and end, so they stay consistent with each
         * other.
         */
        @Override
        public final boolean equals(Object other) {
            return isSameRange(other);
        }

        @Override
        public final int hashCode() {
            return IntHash.combineHash(start, end);
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), TextRange.class, "a;b");
        }
    }

    List getWordRanges();

    String getText();
}
