package toc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Table of contents of a document as a tree. The root, made with the no-argument constructor, has
 * no title; every other node is attached to its parent when it is created and carries the title of
 * the entry and the index of its page (null when the entry has no target page).
 */
public class TocTree implements Iterable<TocTree> {
    public final TocTree parent;
    public final String title;
    public final Integer page;
    /**
     * Depth in the tree: 0 for the root, 1 for its children and so on.
     */
    public final int level;
    private final List<TocTree> children = new ArrayList<>();

    public TocTree() {
        this(null, null, null);
    }

    public TocTree(TocTree parent, String title, Integer page) {
        this.parent = parent;
        this.title = title;
        this.page = page;
        this.level = parent != null ? parent.level + 1 : 0;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public List<TocTree> getChildren() {
        return java.util.Collections.unmodifiableList(children);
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

    /**
     * Number of nodes below this one, at any depth.
     */
    public int getSize() {
        int size = 0;
        for (TocTree child : children) {
            size += 1 + child.getSize();
        }
        return size;
    }

    /**
     * The nodes below this one in reading order (each node before its children).
     */
    @Override
    public Iterator<TocTree> iterator() {
        final List<TocTree> nodes = new ArrayList<>();
        for (TocTree child : children) {
            nodes.add(child);
            for (TocTree node : child) {
                nodes.add(node);
            }
        }
        return nodes.iterator();
    }
}
