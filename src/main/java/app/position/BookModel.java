package app.position;

import java.util.Objects;

/**
 * Position index of an opened book as the reader holds it: built by TextDatabase.readPositionIndex
 * over the index that fits the book (ComicPageMap for comic archives, position.ModelIndex for the
 * others), which turns saved positions and bookmark anchors into places in the text.
 */
public final class BookModel {

    public final BookmarkRequests positionIndex;

    public BookModel(BookmarkRequests _positionIndex) {
        positionIndex = Objects.requireNonNull(_positionIndex, "positionIndex");
    }
}
