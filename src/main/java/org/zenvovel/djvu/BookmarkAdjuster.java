/*
 * Converts a bookmark's text range between character offsets and word indices on the pages of a
 * DjVu-style document. pageProvider supplies the text and word ranges for a page index, and
 * lengthSupplier supplies the page count. snapToWords rewrites a bookmark's start and end to word
 * indices when both ends fall inside words, and stores the original character range as JSON in its
 * selection. restoreSelection does the reverse: it prefers the stored JSON and otherwise reads the
 * positions both as offsets and as word indices, keeping whichever reproduces the bookmark's text.
 * Both methods check each candidate range with isValid before they use it.
 */
package org.zenvovel.djvu;

import app.position.PositionJson;
import app.position.TextPosition;

import text.PositionSource;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.ObjectPrinter;

final class BookmarkAdjuster {
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s\\p{Z}]+");
    private final IntFunction pageProvider;
    private final IntSupplier lengthSupplier;

    /**
     * Immutable start/end pair, each end holding a page index and a position within that page. The
     * position is a character offset or a word index, depending on the caller. Equality and
     * hashing use all four fields.
     */
    private static final class Range {
        private final int startPage;
        private final int startOffset;
        private final int endPage;
        private final int endOffset;

        private boolean isSameRange(Object obj) {
            if (obj instanceof Range) {
                Range range = (Range) obj;
                if (startPage == range.startPage && startOffset == range.startOffset && endPage == range.endPage && endOffset == range.endOffset) {
                    return true;
                }
            }
            return false;
        }

        private Object[] toFields() {
            return new Object[]{startPage, startOffset, endPage, endOffset};
        }

        static int getEndOffset(Range range) {
            return range.endOffset;
        }

        static int getStartPage(Range range) {
            return range.startPage;
        }

        static int getEndPage(Range range) {
            return range.endPage;
        }

        static int getStartOffset(Range range) {
            return range.startOffset;
        }

        @Override
        public final boolean equals(Object obj) {
            return isSameRange(obj);
        }

        @Override
        public final int hashCode() {
            return HashUtils.combineHash(startPage, startOffset, endPage, endOffset);
        }

        @Override
        public final String toString() {
            // The labels are passed as they are written.
            return ObjectPrinter.format(this.toFields(), Range.class, "a;b;c;d");
        }

        private Range(int startPage, int startOffset, int endPage, int endOffset) {
            this.startPage = startPage;
            this.startOffset = startOffset;
            this.endPage = endPage;
            this.endOffset = endOffset;
        }
    }

    BookmarkAdjuster(IntFunction pageProvider, IntSupplier lengthSupplier) {
        this.pageProvider = pageProvider;
        this.lengthSupplier = lengthSupplier;
    }

    // false if the offset is out of range or splits a surrogate pair
    private static boolean isCharBoundary(String text, int offset) {
        return offset <= text.length() && (offset <= 0 || offset >= text.length() || !Character.isHighSurrogate(text.charAt(offset - 1)) || !Character.isLowSurrogate(text.charAt(offset)));
    }

    private static Bookmark withRange(Bookmark bookmark, Range range, Bookmark.Selection selection) {
        // Copies every other bookmark field. The new positions have char index 0, so rangeOf can
        // read them back.
        Bookmark result = new Bookmark(bookmark.getId(), bookmark.uid, bookmark.getVersionUid(), bookmark.bookId, bookmark.bookTitle, bookmark.getText(), bookmark.getOriginalText(), bookmark.creationTime, bookmark.getModificationTime(), bookmark.getAccessTime(), bookmark.modelId, new position.TextPosition(Range.getStartPage(range), Range.getStartOffset(range), 0), new position.TextPosition(Range.getEndPage(range), Range.getEndOffset(range), 0), bookmark.getStyleId(), bookmark.visible, bookmark.getData(), bookmark.getProgress());
        result.setSelection(selection);
        return result;
    }

    private static Bookmark.Selection buildSelection(Range range, boolean wordAligned) {
        return new Bookmark.Selection(PositionJson.toJson(new TextPosition.SimpleTextRange(Range.getStartPage(range), Range.getStartOffset(range))), PositionJson.toJson(new TextPosition.SimpleTextRange(Range.getEndPage(range), Range.getEndOffset(range))), wordAligned);
    }

    private static boolean matchesText(Range range, PageText startText, PageText endText, String expected) {
        if (range != null && !expected.isEmpty()) {
            if (Range.getStartPage(range) == Range.getEndPage(range)) {
                // Same page: the stripped slice between the offsets must equal the expected text
                // exactly.
                return expected.equals(stripWhitespace(startText.getText().substring(Range.getStartOffset(range), Range.getEndOffset(range))));
            } else {
                String head = stripWhitespace(startText.getText().substring(Range.getStartOffset(range)));
                String tail = stripWhitespace(endText.getText().substring(0, Range.getEndOffset(range)));
                // Across pages, only the tail of the start page and the head of the end page are
                // checked, and pages in between are ignored. For example, expected "abcxyz" with
                // head "abc" and tail "xyz" matches, because 6 ≥ 3 + 3.
                return !head.isEmpty() && !tail.isEmpty() && expected.length() >= head.length() + tail.length() && expected.startsWith(head) && expected.endsWith(tail);
            }
        } else {
            return false;
        }
    }

    private static String stripWhitespace(String text) {
        // Removes whitespace and Unicode separators so layout differences don't affect comparison;
        // null gives "".
        return text != null ? WHITESPACE_PATTERN.matcher(text).replaceAll("") : "";
    }

    private static Range rangeOf(Bookmark bookmark) {
        PositionSource start = bookmark.getStart();
        PositionSource end = bookmark.getEnd();
        // Only positions with char index 0 are read, as made by withRange. Paragraph index serves
        // as the page and element index as the offset; anything else gives null.
        return start != null && end != null && start.getCharIndex() == 0 && end.getCharIndex() == 0 ? new Range(start.getParagraphIndex(), start.getElementIndex(), end.getParagraphIndex(), end.getElementIndex()) : null;
    }

    private boolean isValid(Range range) {
        // On one page the end must not precede the start; across pages the end offset may be
        // smaller. Both offsets must lie on character boundaries of their page text.
        return isInBounds(range) && (Range.getStartPage(range) != Range.getEndPage(range) || Range.getEndOffset(range) >= Range.getStartOffset(range)) && isCharBoundary(((PageText) pageProvider.apply(Range.getStartPage(range))).getText(), Range.getStartOffset(range)) && isCharBoundary(((PageText) pageProvider.apply(Range.getEndPage(range))).getText(), Range.getEndOffset(range));
    }

    private boolean isInBounds(Range range) {
        // Checks pages against the page count and that offsets are non-negative. Upper bounds on
        // offsets are left to isCharBoundary.
        return range != null && Range.getStartPage(range) >= 0 && Range.getEndPage(range) >= Range.getStartPage(range) && Range.getEndPage(range) < lengthSupplier.getAsInt() && Range.getStartOffset(range) >= 0 && Range.getEndOffset(range) >= 0;
    }

    // index of the word containing the char offset; for an end offset, the index after that word
    private static int findIndex(PageText page, int offset, boolean isEnd) {
        List words = page.getWordRanges();

        for (int index = 0; index < words.size(); ++index) {
            PageText.TextRange word = (PageText.TextRange) words.get(index);
            int start = word.getStart();
            // With words [0,5) and [6,11), start offset 6 gives 1 and end offset 11 gives 2. End
            // offset 5 gives 1, while start offset 5, the space, matches no word and gives -1.
            if (isEnd ? start < offset && offset <= word.getEnd() : start <= offset && offset < word.getEnd()) {
                return isEnd ? index + 1 : index;
            }
        }

        return -1;
    }

    // char offset for a word index, the reverse of findIndex
    private static int findOffset(PageText page, int index, boolean isEnd) {
        List words = page.getWordRanges();
        if (index >= 0 && index <= words.size() && !words.isEmpty()) {
            if (isEnd) {
                // With words [0,5) and [6,11), end index 2 gives 11 and end index 0 gives 0. A
                // page without words gives -1.
                return index == 0 ? 0 : ((PageText.TextRange) words.get(index - 1)).getEnd();
            } else {
                // A start index equal to the word count maps to the end of the page text.
                return index < words.size() ? ((PageText.TextRange) words.get(index)).getStart() : page.getText().length();
            }
        } else {
            return -1;
        }
    }

    Bookmark snapToWords(Bookmark bookmark) {
        Range range = rangeOf(bookmark);
        if (!isValid(range)) {
            return bookmark;
        } else {
            PageText startText = (PageText) pageProvider.apply(Range.getStartPage(range));
            PageText endText = (PageText) pageProvider.apply(Range.getEndPage(range));
            int startIndex = findIndex(startText, Range.getStartOffset(range), false);
            int endIndex = findIndex(endText, Range.getEndOffset(range), true);
            // Both ends must land inside a word; otherwise the character range is kept and marked
            // as not word-aligned.
            boolean wordAligned = startIndex >= 0 && endIndex >= 0;
            Range adjusted = wordAligned ? new Range(Range.getStartPage(range), startIndex, Range.getEndPage(range), endIndex) : range;
            // The selection records the original character range in both cases, so
            // restoreSelection can recover it.
            return withRange(bookmark, adjusted, buildSelection(range, wordAligned));
        }
    }

    Bookmark restoreSelection(Bookmark bookmark) {
        Bookmark.Selection selection = bookmark.getSelection();
        // A stored position in the selection takes priority. When that position is unparsable, not
        // a SimpleTextRange, or invalid, the result is null.
        if (selection != null && (selection.getStartJson() != null || selection.getEndJson() != null)) {
            try {
                TextPosition start = PositionJson.parse(selection.getStartJson());
                TextPosition end = PositionJson.parse(selection.getEndJson());
                if (start instanceof TextPosition.SimpleTextRange && end instanceof TextPosition.SimpleTextRange) {
                    TextPosition.SimpleTextRange startPosition = (TextPosition.SimpleTextRange) start;
                    TextPosition.SimpleTextRange endPosition = (TextPosition.SimpleTextRange) end;
                    Range range = new Range(startPosition.getPage(), startPosition.getOffset(), endPosition.getPage(), endPosition.getOffset());
                    if (isValid(range)) {
                        return withRange(bookmark, range, selection);
                    }
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                // a malformed selection cannot be restored
            }
            return null;
        } else if (selection != null && !selection.isWordAligned()) {
            return null;
        } else {
            Range range = rangeOf(bookmark);
            if (!isInBounds(range)) {
                return null;
            } else {
                PageText startText = (PageText) pageProvider.apply(Range.getStartPage(range));
                PageText endText = (PageText) pageProvider.apply(Range.getEndPage(range));
                // The same numbers read as character offsets; used only if they form a valid
                // range.
                Range charRange = isValid(range) ? range : null;
                int startOffset = findOffset(startText, Range.getStartOffset(range), false);
                int endOffset = findOffset(endText, Range.getEndOffset(range), true);
                // The numbers read as word indices and converted to character offsets.
                Range wordRange = startOffset >= 0 && endOffset >= 0 ? new Range(Range.getStartPage(range), startOffset, Range.getEndPage(range), endOffset) : null;
                if (!isValid(wordRange)) {
                    wordRange = null;
                }

                String expected = stripWhitespace(bookmark.getText(false));
                boolean charMatches = matchesText(charRange, startText, endText, expected);
                boolean wordMatches = matchesText(wordRange, startText, endText, expected);
                // If both readings reproduce the text but give different ranges, the choice is
                // ambiguous and null is returned. charRange is non-null here because charMatches
                // needs a range.
                if (charMatches && wordMatches && !charRange.equals(wordRange)) {
                    return null;
                } else {
                    if (!charMatches) {
                        if (wordMatches) {
                            charRange = wordRange;
                        } else {
                            charRange = null;
                        }
                    }

                    // The result is marked word-aligned and has its selection rebuilt from the
                    // chosen character range.
                    return charRange != null ? withRange(bookmark, charRange, buildSelection(charRange, true)) : null;
                }
            }
        }
    }
}
