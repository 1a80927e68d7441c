package toc;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents of a document as a tree. The root, made with the no-argument constructor, has
 * no title; every other node is attached to its parent when it is created and carries the title of
 * the entry and the index of its page (null when the entry has no target page).
 */
public class TocTree {
    public final TocTree parent;
    public final String title;
    public final Integer page;
    private final List<TocTree> children = new ArrayList<>();

    public TocTree() {
        this(null, null, null);
    }

    public TocTree(TocTree parent, String title, Integer page) {
        this.parent = parent;
        this.title = title;
        this.page = page;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * True when the tree below this node holds at least one entry.
     */
    public boolean hasEntries() {
        return hasChildren();
    }
}
