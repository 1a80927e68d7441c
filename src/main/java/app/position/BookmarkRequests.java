package app.position;

import base.BaseKey;

import java.util.Objects;

import org.zenvovel.book.ObjectPrinter;

/**
 * Position index of an opened book: turns saved reading positions (TextPosition) and bookmark
 * anchors into navigation targets in the book's text models, and targets back into saved
 * positions. ComicPageMap serves comic archives, position.ModelIndex the other books. Every method
 * gives null for what the index does not know.
 */
public interface BookmarkRequests {

    /**
     * The anchor that a bookmark stores for the position.
     */
    BookmarkAnchor anchorAt(TextPosition position);

    /**
     * The place in the text that the position names.
     */
    NavigationTarget targetAt(TextPosition position);

    /**
     * The target of the position, or of the anchor when the position finds none.
     */
    NavigationTarget findTarget(TextPosition position, BookmarkAnchor anchor);

    /**
     * The place in the text that the anchor names.
     */
    NavigationTarget targetOf(BookmarkAnchor anchor);

    /**
     * The saved position for the place in the text.
     */
    TextPosition positionAt(NavigationTarget target);

    /**
     * An entry and an index: the fields, equality and printing that NavigationTarget and
     * BookmarkAnchor share. Equal only to an object of the same class.
     */
    public abstract static class EntryPosition extends BaseKey {

        private final String entry;
        private final position.TextPosition index;

        protected EntryPosition(String _entry, position.TextPosition _index) {
            super();
            entry = _entry;
            index = _index;
            PositionNavigation.checkIndices(_index);
        }

        public String getEntry() {
            return entry;
        }

        public position.TextPosition getIndex() {
            return index;
        }

        @Override
        public final boolean equals(Object _obj) {
            EntryPosition other;

            if (_obj != null && _obj.getClass() == getClass()) {
                other = (EntryPosition) _obj;
                return index.equals(other.index) && Objects.equals(entry, other.entry);
            }

            return false;
        }

        @Override
        public final int hashCode() {
            return ObjectHash.combineHash(index.hashCode(), entry);
        }

        private Object[] values() {
            return new Object[] { entry, index };
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), getClass(), "a;b");
        }
    }

    /**
     * A place in the book's text: the text model (entry; null for the main model) and the
     * paragraph, element and character in it.
     */
    public static final class NavigationTarget extends EntryPosition {

        public NavigationTarget(String _entry, position.TextPosition _index) {
            super(_entry, _index);
        }

        public NavigationTarget(
            String _entry,
            int _paragraph,
            int _element,
            int _charIndex
        ) {
            this(_entry, new position.TextPosition(_paragraph, _element, _charIndex));
        }
    }

    /**
     * What a bookmark stores to find its place again: an entry and an index whose meaning the
     * index that made it gives (the model and the text position in a text book; in a comic a null
     * entry and the page's number in the archive in paragraphIndex).
     */
    public static final class BookmarkAnchor extends EntryPosition {

        public BookmarkAnchor(String _entry, position.TextPosition _index) {
            super(_entry, _index);
        }

        public BookmarkAnchor(
            String _entry,
            int _paragraph,
            int _element,
            int _charIndex
        ) {
            this(_entry, new position.TextPosition(_paragraph, _element, _charIndex));
        }
    }
}
