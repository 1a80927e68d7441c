/*
 * Defines the kinds of reading position used by this package: a comic page entry name, a page and
 * offset pair, a text anchor of paragraph, element and char index with an optional model id, and a
 * raw holder for JSON that was not interpreted. Each constructor except the raw one throws
 * IllegalArgumentException on an empty name or a negative index. Each kind compares and hashes by
 * its own fields, so equal positions can be used interchangeably as map keys.
 */
package app.position;

import base.BaseKey;

import java.util.Objects;

import org.zenvovel.book.ObjectPrinter;

public interface TextPosition {

    /**
     * Identifies a comic page by its archive entry name; ComicPageMap resolves it through its
     * entry index.
     */
    public static final class ComicPagePosition
        extends BaseKey
        implements TextPosition {

        private final String entry;

        public ComicPagePosition(String entry) {
            super();
            // Null throws NullPointerException; empty throws IllegalArgumentException.
            this.entry = Objects.requireNonNull(entry, "entry");
            if (entry.isEmpty()) {
                throw new IllegalArgumentException(
                    "Comic entry must not be empty");
            }
        }

        public String getEntry() {
            return entry;
        }

        @Override
        public final boolean equals(Object _obj) {
            ComicPagePosition other;

            if (_obj instanceof ComicPagePosition) {
                other = (ComicPagePosition) _obj;
                // Compares entries only; entry is never null after construction.
                return Objects.equals(entry, other.entry);
            }

            return false;
        }

        @Override
        public final int hashCode() {
            // Equals entry.hashCode(), which matches equals.
            return Objects.hashCode(entry);
        }

        private Object[] values() {
            return new Object[] { entry };
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), ComicPagePosition.class, "a");
        }
    }

    /**
     * A position given as a page number and an offset within that page, both non-negative.
     */
    public static final class SimpleTextRange
        extends BaseKey
        implements TextPosition {

        private final int page;
        private final int offset;

        public SimpleTextRange(int _page, int _offset) {
            super();
            page = _page;
            offset = _offset;
            if (_page < 0 || _offset < 0) {
                throw new IllegalArgumentException(
                    "DjVu indices must be non-negative");
            }
        }

        public int getPage() {
            return page;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public final boolean equals(Object _obj) {
            SimpleTextRange other;

            if (_obj instanceof SimpleTextRange) {
                other = (SimpleTextRange) _obj;
                if (page == other.page && offset == other.offset) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public final int hashCode() {
            // Gives page * 31 + offset; page 2, offset 5 gives 67.
            return IntHash.combineHash(page, offset);
        }

        private Object[] values() {
            return new Object[] { page, offset };
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), SimpleTextRange.class, "a;b");
        }
    }

    /**
     * Holds JSON text that PositionJson did not map to a known kind, so toJson can write it back
     * unchanged; the package-private constructor limits creation to this package.
     */
    public static final class RawPosition implements TextPosition {

        final String value;

        RawPosition(String _value) {
            value = _value;
        }

        @Override
        public boolean equals(Object _obj) {
            // Equality is exact string equality, so the same JSON with other spacing or key order
            // counts as a different position.
            return _obj instanceof RawPosition &&
                value.equals(((RawPosition) _obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * A position in a text model: paragraph, element within it and character index, tagged with an
     * optional model id.
     */
    public static final class TextAnchorPosition
        extends BaseKey
        implements TextPosition {

        private final int paragraph;
        private final int element;
        private final int charIndex;
        /**
         * May be null; PositionJson then leaves the modelId key out.
         */
        private final String modelId;

        public TextAnchorPosition(
            String _modelId,
            int _paragraph,
            int _element,
            int _charIndex
        ) {
            super();
            modelId = _modelId;
            paragraph = _paragraph;
            element = _element;
            charIndex = _charIndex;
            if (_paragraph < 0 || _element < 0 || _charIndex < 0) {
                throw new IllegalArgumentException(
                    "Text position indices must be non-negative");
            }
        }

        public String getModelId() {
            return modelId;
        }

        public int getParagraph() {
            return paragraph;
        }

        public int getElement() {
            return element;
        }

        public int getCharIndex() {
            return charIndex;
        }

        @Override
        public final boolean equals(Object _obj) {
            TextAnchorPosition other;

            if (_obj instanceof TextAnchorPosition) {
                other = (TextAnchorPosition) _obj;
                // The int fields are compared before modelId; two null model ids count as equal.
                if (paragraph != other.paragraph ||
                    element != other.element ||
                    charIndex != other.charIndex) return false;
                return Objects.equals(modelId, other.modelId);
            }

            return false;
        }

        @Override
        public final int hashCode() {
            // Hash over the three indices and modelId, with null counting as 0; paragraph 1,
            // element 2, char 3 and no model id give 31806.
            return IntObjectHash.combineHash(
                paragraph,
                element,
                charIndex,
                modelId);
        }

        private Object[] values() {
            return new Object[] { modelId, paragraph, element, charIndex };
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), TextAnchorPosition.class, "a;b;c;d");
        }
    }
}
