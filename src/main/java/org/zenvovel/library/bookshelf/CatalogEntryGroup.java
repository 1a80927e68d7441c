/*
 * Groups network items from one catalog entry group into a collapsible shelf section. It counts
 * the book items as they are added. It can hand the group's full catalog to a host, and derives a
 * stable key from that catalog's identifier or from the title. close releases the underlying
 * group.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.EntryGroup;

final class CatalogEntryGroup extends BookshelfLoader {
    private final EntryGroup source;
    private final List<NetworkItemNode> items = new ArrayList<>();
    private int bookCount;
    boolean expanded = true;

    CatalogEntryGroup(EntryGroup group) {
        source = group;
    }

    void addItem(NetworkItemNode item) {
        items.add(item);
        // Counts only book items, like getBookItems.
        if (item.item instanceof BookEntry) {
            bookCount++;
        }
    }

    List<NetworkItemNode> getBookItems() {
        final List<NetworkItemNode> result = new ArrayList<>();
        for (NetworkItemNode item : items) {
            if (item.item instanceof BookEntry) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True only when the source group has more content than it shows.
     */
    boolean canOpenCatalog() {
        return source.hasMoreContent();
    }

    void fillCatalog(CatalogShelfAdapter.Host host) {
        if (canOpenCatalog()) {
            try {
                // If the full catalog cannot be built, the host shows the catalog error selection
                // instead.
                host.setCatalog(source.getFullCatalog());
            } catch (IllegalArgumentException ignored) {
                host.setSelection(ResourceIds.catalogError);
            }
        }
    }

    String getKey() {
        if (canOpenCatalog()) {
            // The catalog is closed as soon as its identifier is read. If there is no full catalog
            // or it fails to build, the key falls back to "title:" plus the group title.
            try (Catalog catalog = source.getFullCatalog()) {
                return "catalog:" + catalog.getIdentifier();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return "title:" + getTitle();
    }

    String getBookCountText(Context context) {
        // bookCount is both the plural selector and the formatted number.
        return context.getResources().getQuantityString(
                BookshelfResourceIdsTriple.numberOfBooks,
                bookCount,
                bookCount
        );
    }

    String getTitle() {
        return source.getTitle();
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    void startLoading(CatalogShelfAdapter.Host host) {
        // Toggles the section between collapsed and expanded and asks the host to redraw; nothing
        // is loaded here.
        expanded = !expanded;
        host.refresh();
    }

    @Override
    int getItemCount() {
        return 3;
    }
}
