/*
 * Converts comic-book positions between three forms: page entry names, paragraph-based navigation
 * targets, and bookmark anchors. The constructor checks the page list (unique entries, strictly
 * increasing start paragraphs below the paragraph count). For CBZ and CBR it also builds an index
 * of archive image paths sorted by name, whose list index is the anchor value; CB7 anchors instead
 * use doubled page indexes. anchorAt and targetAt start from an entry name, targetOf goes from an
 * anchor to a target, and positionAt maps a paragraph back to the page that contains it.
 * findTarget tries the position first and falls back to the anchor.
 */
package app.position;

import base.BaseKey;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.ObjectPrinter;

import sorting.FileNameComparator;

public final class ComicPageMap implements BookmarkRequests {

    public enum ComicFormat {
        CBZ,
        CBR,
        CB7
    }

    /**
     * Holds an archive entry name and the paragraph at which that page starts; equals and hashCode
     * both use the two fields.
     */
    public static final class ComicPageEntry extends BaseKey {

        private final String entry;
        private final int paragraph;

        public ComicPageEntry(String _entry, int _paragraph) {
            super();
            entry = Objects.requireNonNull(_entry, "entry");
            paragraph = _paragraph;
            // A null entry has already thrown NullPointerException; an empty entry or a negative
            // paragraph throws here, after the fields are set.
            if (_entry.isEmpty() || _paragraph < 0) {
                throw new IllegalArgumentException("Invalid comic page");
            }
        }

        public String getEntry() {
            return entry;
        }

        public int getParagraph() {
            return paragraph;
        }

        @Override
        public final boolean equals(Object _obj) {
            ComicPageEntry other;

            if (_obj instanceof ComicPageEntry) {
                other = (ComicPageEntry) _obj;
                return paragraph == other.paragraph &&
                    Objects.equals(entry, other.entry);
            }

            return false;
        }

        @Override
        public final int hashCode() {
            // Gives paragraph * 31 + the entry's hash, over the same two fields equals compares.
            return ObjectHash.combineHash(paragraph, entry);
        }

        private Object[] values() {
            return new Object[] { entry, paragraph };
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(values(), ComicPageEntry.class, "a;b");
        }
    }

    private final ComicFormat format;
    private final List<ComicPageEntry> pages;
    /**
     * Maps each entry name to its index in pages; filled during validation and used to resolve
     * ComicPagePosition.
     */
    private final Map<String, Integer> pageIndexByName;
    /**
     * Start paragraph of each page, strictly increasing, so positionAt can binary-search it.
     */
    private final int[] pageParagraphs;
    private final int paragraphCount;
    /**
     * Archive paths of image files, ordered by FileNameComparator on their names; a path's index
     * here is its CBZ or CBR anchor value. Stays empty for CB7.
     */
    private final List<String> pageNames;
    /**
     * Maps an archive path to its first index in pageNames.
     */
    private final Map<String, Integer> pageIndexByArchive;

    public ComicPageMap(
        ComicFormat _format,
        List<ComicPageEntry> _pages,
        int _paragraphCount,
        List<String> archiveFiles,
        List<String> fileNames
    ) {
        int index;
        ComicPageEntry page;

        pageIndexByName = new HashMap<>();
        pageNames = new ArrayList<>();
        pageIndexByArchive = new HashMap<>();
        format = Objects.requireNonNull(_format, "format");
        // The copy throws NullPointerException on a null page, and later changes to the caller's
        // list do not reach the map.
        pages = ListUtils.unmodifiableCopy(_pages);
        paragraphCount = _paragraphCount;
        if (_paragraphCount < 0) {
            throw new IllegalArgumentException("Invalid paragraph count");
        }

        pageParagraphs = new int[_pages.size()];
        for (index = 0; index < pages.size(); index++) {
            page = pages.get(index);
            // Three rules for each page: its start is below paragraphCount, it is greater than the
            // previous start, and its entry is new. The put runs only when the first two hold, and
            // it records the index as it checks, so a repeated entry shows up as a non-null
            // earlier index. Starts [0, 5, 5] fail at the third page; entries a, b, a fail at the
            // second a. With paragraphCount 0, any non-empty page list fails.
            if (page.getParagraph() >= _paragraphCount ||
                index > 0 && page.getParagraph() <= pageParagraphs[index - 1] ||
                pageIndexByName.put(page.getEntry(), index) != null)
                throw new IllegalArgumentException(
                    "Comic page index must have unique entries and increasing paragraphs");
            pageParagraphs[index] = page.getParagraph();
        }
        // CB7 skips archive indexing, so archiveFiles and fileNames are not read for it.
        if (_format != ComicFormat.CB7) {
            indexArchiveNames(archiveFiles, fileNames);
        }
    }

    private int indexOfPosition(TextPosition position) {
        // Only a ComicPagePosition can resolve; any other position type, or an entry name not in
        // the page list, gives -1.
        if (position instanceof TextPosition.ComicPagePosition) {
            return pageIndexByName.getOrDefault(
                ((TextPosition.ComicPagePosition) position).getEntry(), -1);
        }

        return -1;
    }

    private void indexArchiveNames(
        List<String> archiveFiles,
        List<String> fileNames
    ) {
        List<String> imageNames;
        Map<String, String> pathByName;
        List<String> sortedNames;
        String name;

        // The lists run in parallel: fileNames at i is the name used for archiveFiles at i when
        // the format is CBR.
        if (archiveFiles.size() != fileNames.size()) {
            throw new IllegalArgumentException("Mismatched archive names");
        }

        imageNames = new ArrayList<>();
        pathByName = new HashMap<>();
        for (int i = 0; i < archiveFiles.size(); i++) {
            name = archiveFiles.get(i);
            // For CBZ the name is the path after the last '/', or the whole path when there is
            // none, since lastIndexOf then returns -1.
            if (format == ComicFormat.CBZ) {
                name = name.substring(name.lastIndexOf('/')+1);
            } else {
                name = fileNames.get(i);
            }

            String lowercase = name.toLowerCase();
            // Only these extensions, compared without regard to case, count as images; other
            // entries get no anchor index.
            if (lowercase.endsWith(".jpg") ||
                lowercase.endsWith(".jpeg") ||
                lowercase.endsWith(".png") ||
                lowercase.endsWith(".gif") ||
                lowercase.endsWith(".bmp") ||
                lowercase.endsWith(".tif")
            ) {
                imageNames.add(name);
                // When two paths reduce to the same name, the later path replaces the earlier one
                // here while the name stays twice in imageNames, so that path is appended twice
                // below.
                pathByName.put(name, archiveFiles.get(i));
            }
        }

        // Both names refer to the same list, which is sorted in place.
        sortedNames = imageNames;
        sortedNames.sort(new FileNameComparator());
        for (String sortedName : sortedNames) {
            String archiveFile = pathByName.get(sortedName);
            // putIfAbsent keeps the first index when a path is appended more than once.
            pageIndexByArchive.putIfAbsent(archiveFile, pageNames.size());
            pageNames.add(archiveFile);
        }
    }

    @Override
    public BookmarkAnchor anchorAt(TextPosition _position) {
        int index = indexOfPosition(_position);
        Integer archiveIndex;

        if (index < 0) return null;
        if (format == ComicFormat.CB7) {
            // A CB7 anchor stores twice the page index, so page 3 becomes anchor 6; multiplyExact
            // throws ArithmeticException rather than wrapping on overflow.
            return new BookmarkAnchor(null, Math.multiplyExact(index, 2), 0, 0);
        }

        // The page entry is looked up as an archive path; a page whose entry was not indexed as an
        // image gives null.
        archiveIndex = pageIndexByArchive.get(pages.get(index).getEntry());
        if (archiveIndex != null) {
            return new BookmarkAnchor(
                null,
                archiveIndex,
                0,
                0);
        }

        return null;
    }

    @Override
    public NavigationTarget targetAt(TextPosition _position) {
        int index = indexOfPosition(_position);
        if (index >= 0) {
            // The target is the page's start paragraph, with element and char offsets 0.
            return new NavigationTarget(null, pageParagraphs[index], 0, 0);
        }

        return null;
    }

    @Override
    public NavigationTarget findTarget(
        TextPosition _position,
        BookmarkAnchor _anchor
    ) {
        return PositionNavigation.findPosition(this, _position, _anchor);
    }

    @Override
    public NavigationTarget targetOf(BookmarkAnchor anchor) {
        long anchorIndex;
        int index;
        int pageIndex;

        if (anchor == null) return null;
        // Only anchors whose entry is null or empty are handled; any other anchor gives null.
        if (anchor.getEntry() != null && !anchor.getEntry().isEmpty())
            return null;
        anchorIndex = anchor.getIndex().paragraphIndex;
        if (format == ComicFormat.CB7) {
            // CB7 accepts anchor values below twice the page count.
            if (pages.isEmpty() ||
                anchorIndex >= pages.size() * 2L) return null;
            // The anchor is halved rounding up, then clamped to the last page: anchors 5 and 6
            // both give page 3, anchor 0 gives page 0, and with 4 pages anchor 7 gives 4, clamped
            // to 3.
            index = (int)(anchorIndex+1);
            pageIndex = Math.min(index/2, pages.size() - 1);
            return new NavigationTarget(
                null,
                pageParagraphs[pageIndex],
                0,
                0);
        }

        // The path at the anchor's index is resolved through targetAt as an entry name, so an
        // image with no matching page entry gives null.
        if (anchorIndex >= pageNames.size()) {
            return null;
        }

        return targetAt(new TextPosition.ComicPagePosition(
            pageNames.get((int) anchorIndex)));
    }

    @Override
    public TextPosition.ComicPagePosition positionAt(NavigationTarget target) {
        TextPosition.ComicPagePosition position;
        ComicPageEntry currentPage;
        int positionParagraph;
        int entryIndex;

        // A target with an entry, an empty page list, or a paragraph at or past paragraphCount
        // gives null.
        if (target == null || target.getEntry() != null || pages.isEmpty()) return null;
        positionParagraph = target.getIndex().paragraphIndex;
        if (positionParagraph >= paragraphCount) return null;
        // Exact start paragraphs map to their page; otherwise the last page starting earlier is
        // picked, clamped to the first. E.g. with starts [0, 5, 9], paragraph 6 gives index 1 and
        // paragraph 12 gives index 2.
        entryIndex = Arrays.binarySearch(pageParagraphs, positionParagraph);
        if (entryIndex < 0) {
            // binarySearch returns minus the insertion point minus one, so this is the insertion
            // point minus one; paragraph 6 in [0, 5, 9] returns -3 and gives 1.
            entryIndex = Math.max(-entryIndex-2, 0);
        }
        currentPage = pages.get(entryIndex);

        return new TextPosition.ComicPagePosition(currentPage.getEntry());
    }
}
