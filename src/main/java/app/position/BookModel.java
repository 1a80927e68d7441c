package app.position;

import java.util.Objects;

import org.zenvovel.book.Bookmark;

import position.PageKey;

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

    /**
     * The bookmark over the range from start to end as the index stores it: its model and
     * positions become the anchors of the two targets; the rest is taken from the given bookmark.
     * Null when the index does not know one of the targets.
     */
    public Bookmark createBookmark(Bookmark mark, BookmarkRequests.NavigationTarget start, BookmarkRequests.NavigationTarget end) {
        final BookmarkRequests.BookmarkAnchor startAnchor = anchorOf(start);
        final BookmarkRequests.BookmarkAnchor endAnchor = anchorOf(end);
        if (startAnchor == null || endAnchor == null) {
            return null;
        }
        return new Bookmark(mark.getId(), mark.uid, mark.getVersionUid(), mark.bookId, mark.bookTitle, mark.getText(),
            mark.getOriginalText(), mark.creationTime, mark.getModificationTime(), mark.getAccessTime(), startAnchor.getEntry(),
            startAnchor.getIndex(), endAnchor.getIndex(), mark.getStyleId(), mark.visible, mark.getData(), mark.getProgress());
    }

    private BookmarkRequests.BookmarkAnchor anchorOf(BookmarkRequests.NavigationTarget target) {
        return target != null && target.getIndex() != null ? positionIndex.anchorAt(positionIndex.positionAt(target)) : null;
    }

    /**
     * Where the bookmark starts in the text, null when the index does not know it.
     */
    public BookmarkRequests.NavigationTarget targetOf(Bookmark mark) {
        return mark != null ? targetOf(mark.modelId, mark.getStart()) : null;
    }

    private BookmarkRequests.NavigationTarget targetOf(String modelId, position.TextPosition index) {
        return index != null ? positionIndex.targetOf(new BookmarkRequests.BookmarkAnchor(modelId, index)) : null;
    }

    /**
     * Where the bookmark ends in the text (its start when it has no end).
     */
    private BookmarkRequests.NavigationTarget endTargetOf(Bookmark mark) {
        return targetOf(mark.modelId, mark.getEnd() != null ? mark.getEnd() : mark.getStart());
    }

    /**
     * True when both bookmarks resolve into the same text model and their ranges share a place.
     */
    public boolean overlaps(Bookmark first, Bookmark second) {
        final BookmarkRequests.NavigationTarget start1 = targetOf(first);
        final BookmarkRequests.NavigationTarget start2 = targetOf(second);
        final BookmarkRequests.NavigationTarget end1 = endTargetOf(first);
        final BookmarkRequests.NavigationTarget end2 = endTargetOf(second);
        if (start1 == null || start2 == null || end1 == null || end2 == null
            || !Objects.equals(start1.getEntry(), start2.getEntry())) {
            return false;
        }
        return start1.getIndex().compareTo(end2.getIndex()) <= 0 && start2.getIndex().compareTo(end1.getIndex()) <= 0;
    }

    /**
     * Orders bookmarks by their place in the text: the main text (null model) first, then by model
     * id, then by start; bookmarks that do not resolve come last.
     */
    public int compareBookmarks(Bookmark first, Bookmark second) {
        final BookmarkRequests.NavigationTarget a = targetOf(first);
        final BookmarkRequests.NavigationTarget b = targetOf(second);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (!Objects.equals(a.getEntry(), b.getEntry())) {
            if (a.getEntry() == null || b.getEntry() == null) {
                return a.getEntry() == null ? -1 : 1;
            }
            return a.getEntry().compareTo(b.getEntry());
        }
        return a.getIndex().compareTo(b.getIndex());
    }

    /**
     * The page that holds the target: its text model and paragraph (a comic's page is its
     * paragraph). Null for a null target.
     */
    public PageKey keyOf(BookmarkRequests.NavigationTarget target) {
        return target != null && target.getIndex() != null ? new PageKey(target.getEntry(), target.getIndex().paragraphIndex) : null;
    }

    /**
     * Where the bookmark starts in the text (the same as targetOf).
     */
    public BookmarkRequests.NavigationTarget getStartTarget(Bookmark mark) {
        return targetOf(mark);
    }

    /**
     * Where the bookmark ends in the text; null when it has no end or the index does not know it.
     */
    public BookmarkRequests.NavigationTarget getEndTarget(Bookmark mark) {
        return mark != null && mark.getEnd() != null ? targetOf(mark.modelId, mark.getEnd()) : null;
    }

    /**
     * The bookmark's range as saved positions, in their JSON form, as a page book selection
     * records it; null when the index does not know the start.
     */
    public Bookmark.Selection computeSelection(Bookmark mark) {
        final TextPosition start = positionIndex.positionAt(getStartTarget(mark));
        if (start == null) {
            return null;
        }
        final TextPosition end = positionIndex.positionAt(getEndTarget(mark));
        return new Bookmark.Selection(PositionJson.toJson(start), end != null ? PositionJson.toJson(end) : null, true);
    }
}
