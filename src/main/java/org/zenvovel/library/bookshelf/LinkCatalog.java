/*
 * Keeps the user's list of OPDS catalog links in LinkStorage on top of a fallback list of built-in
 * catalogs passed in by the caller. Until storage is marked migrated, reads return the fallback
 * alone. Afterwards they return the fallback merged with the stored entries. Each successful write
 * stores the whole merged list and sets the migrated flag. Links are matched by normalized href.
 * Only custom links, or own-host links whose title is their host, can be changed or removed. Every
 * method is synchronized on the class, so each read-modify-write of the stored list runs without
 * interleaving.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class LinkCatalog {
    /**
     * Appends a custom, enabled link unless one with the same normalized href is already listed;
     * returns false for a duplicate or a failed write.
     */
    static synchronized boolean addLink(Context context, List<CatalogEntry> fallback, String href, String title, boolean customTitle) {
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = new ArrayList<>(getLinks(context, fallback));
        String value = CatalogEntry.normalizeUrl(href);
        for (CatalogEntry link : links) {
            if (value.equals(CatalogEntry.normalizeUrl(link.href))) {
                return false;
            }
        }
        // Per the constructor order used in setLinkEnabled: enabled true, enabledByDefault false,
        // no sub-links, custom true, plus the caller's customTitle flag.
        links.add(new CatalogEntry("", "secondary", "application/atom+xml;profile=opds", href, title, true, false, Collections.emptyList(), true, customTitle));
        try {
            // The full merged list is written, fallback entries included, and only then is storage
            // flagged as migrated.
            storage.linkStore.write(CatalogEntry.writeCatalogs(links));
            storage.migrationState.setMigrated(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Until the first write, storage is ignored and the caller's fallback list itself is returned.
     */
    static synchronized List<CatalogEntry> getLinks(Context context, List<CatalogEntry> fallback) {
        LinkStorage storage = LinkStorage.get(context);
        if (!storage.migrationState.isMigrated()) {
            return fallback;
        }
        return CatalogEntry.mergeCatalogs(fallback, loadStoredLinks(storage));
    }

    /**
     * An unreadable store counts as empty, so getLinks degrades to the fallback entries.
     */
    private static List<CatalogEntry> loadStoredLinks(LinkStorage storage) {
        try {
            return CatalogEntry.parseCatalogs(storage.linkStore.read());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * True when some link other than exceptHref has the same normalized href. Example: when href
     * and exceptHref normalize alike, the only match is excluded and the result is false.
     */
    static synchronized boolean hasOtherLink(Context context, List<CatalogEntry> fallback, String href, String exceptHref) {
        String value = CatalogEntry.normalizeUrl(href);
        String except = exceptHref == null ? null : CatalogEntry.normalizeUrl(exceptHref);
        for (CatalogEntry link : getLinks(context, fallback)) {
            String current = CatalogEntry.normalizeUrl(link.href);
            if (value.equals(current) && !current.equals(except)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the links the user may edit: custom links and own-host links.
     */
    static synchronized List<CatalogEntry> getVisibleLinks(Context context, List<CatalogEntry> fallback) {
        List<CatalogEntry> visible = new ArrayList<>();
        for (CatalogEntry link : getLinks(context, fallback)) {
            if (link.custom || isOwnHostLink(link, fallback)) {
                visible.add(link);
            }
        }
        return visible;
    }

    /**
     * Replaces the link at oldHref with a custom entry for href and title, keeping its enabled
     * state. Fails if oldHref is missing or not editable, or if another entry already uses href.
     */
    static synchronized boolean updateLink(Context context, List<CatalogEntry> fallback, String oldHref, String href, String title, boolean customTitle) {
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = new ArrayList<>(getLinks(context, fallback));
        String oldValue = CatalogEntry.normalizeUrl(oldHref);
        String newValue = CatalogEntry.normalizeUrl(href);
        int oldIndex = -1;
        for (int i = 0; i < links.size(); i++) {
            CatalogEntry link = links.get(i);
            String value = CatalogEntry.normalizeUrl(link.href);
            // Checked before the conflict test, so keeping the same href while changing only the
            // title is allowed.
            if (oldValue.equals(value)) {
                if (!link.custom && !isOwnHostLink(link, fallback)) {
                    return false;
                }
                oldIndex = i;
            } else if (newValue.equals(value)) {
                return false;
            }
        }
        if (oldIndex < 0) {
            return false;
        }
        CatalogEntry old = links.get(oldIndex);
        // Only the enabled state is carried over; role, type, id and sub-links are reset to the
        // same values addLink uses.
        links.set(oldIndex, new CatalogEntry("", "secondary", "application/atom+xml;profile=opds", href, title, old.enabled, false, Collections.emptyList(), true, customTitle));
        try {
            storage.linkStore.write(CatalogEntry.writeCatalogs(links));
            storage.migrationState.setMigrated(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the synced enabled list only before the first migration; after that it returns null.
     */
    static synchronized List<CatalogEntry> getLocalLinks(Context context, List<CatalogEntry> fallback) {
        if (!LinkStorage.get(context).migrationState.isMigrated()) {
            return syncLinks(context, fallback);
        }
        return null;
    }

    /**
     * True only when href is listed and that link is editable, which is the same test
     * getVisibleLinks uses.
     */
    static synchronized boolean isEnabledLink(Context context, List<CatalogEntry> fallback, String href) {
        String value = CatalogEntry.normalizeUrl(href);
        for (CatalogEntry link : getLinks(context, fallback)) {
            if (value.equals(CatalogEntry.normalizeUrl(link.href))) {
                return link.custom || isOwnHostLink(link, fallback);
            }
        }
        return false;
    }

    // A link that is not one of the built-in catalogs and whose title is just its host name.
    private static boolean isOwnHostLink(CatalogEntry link, List<CatalogEntry> fallback) {
        // A link matching any built-in catalog never counts as own-host.
        String value = CatalogEntry.normalizeUrl(link.href);
        for (CatalogEntry catalog : fallback) {
            if (value.equals(CatalogEntry.normalizeUrl(catalog.href))) {
                return false;
            }
        }
        try {
            // Example: title "  SHELF  " and host "shelf" match, since the title is trimmed and
            // compared ignoring case. A URI without a host, or one that fails to parse, gives
            // false.
            String host = new URI(link.href).getHost();
            return host != null && host.equalsIgnoreCase(link.title.trim());
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Removes the first editable link matching href by normalized value; false if none matches, it
     * isn't editable, or the write fails.
     */
    static synchronized boolean removeLink(Context context, List<CatalogEntry> fallback, String href) {
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = new ArrayList<>(getLinks(context, fallback));
        String value = CatalogEntry.normalizeUrl(href);
        for (int i = 0; i < links.size(); i++) {
            CatalogEntry link = links.get(i);
            if (value.equals(CatalogEntry.normalizeUrl(link.href))) {
                if (!link.custom && !isOwnHostLink(link, fallback)) {
                    return false;
                }
                links.remove(i);
                try {
                    storage.linkStore.write(CatalogEntry.writeCatalogs(links));
                    storage.migrationState.setMigrated(true);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other lookups, this one compares href exactly, without normalizing, and updates
     * only the enabled flag.
     */
    static synchronized boolean setLinkEnabled(Context context, List<CatalogEntry> fallback, String href, boolean enabled) {
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = new ArrayList<>(getLinks(context, fallback));
        for (int i = 0; i < links.size(); i++) {
            CatalogEntry link = links.get(i);
            if (link.href.equals(href)) {
                links.set(i, new CatalogEntry(link.catalogId, link.role, link.type, link.href, link.title, enabled, link.enabledByDefault, link.links, link.custom, link.customTitle));
                try {
                    storage.linkStore.write(CatalogEntry.writeCatalogs(links));
                    storage.migrationState.setMigrated(true);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Renames a link unless its title was set by the user; a blank title is refused.
     */
    static synchronized boolean setLinkTitle(Context context, List<CatalogEntry> fallback, String href, String title) {
        if (title == null || title.trim().length() == 0) {
            return false;
        }
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = new ArrayList<>(getLinks(context, fallback));
        String value = CatalogEntry.normalizeUrl(href);
        for (int i = 0; i < links.size(); i++) {
            CatalogEntry link = links.get(i);
            if (!value.equals(CatalogEntry.normalizeUrl(link.href))) {
                continue;
            }
            // Titles marked as custom are never overwritten here.
            if (link.customTitle) {
                return false;
            }
            boolean custom = link.custom || isOwnHostLink(link, fallback);
            // When nothing would change, it returns true without writing storage.
            if (title.trim().equals(link.title) && link.custom == custom) {
                return true;
            }
            // An own-host link is stored as custom from here on, so it stays editable even once
            // its title no longer matches the host.
            links.set(i, new CatalogEntry(link.catalogId, link.role, link.type, link.href, title.trim(), link.enabled, link.enabledByDefault, link.links, custom));
            try {
                storage.linkStore.write(CatalogEntry.writeCatalogs(links));
                storage.migrationState.setMigrated(true);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the merged list to storage, marks it migrated, saves the fallback through
     * CatalogSelector, and returns the enabled entries.
     */
    static synchronized List<CatalogEntry> syncLinks(Context context, List<CatalogEntry> fallback) {
        LinkStorage storage = LinkStorage.get(context);
        List<CatalogEntry> links = fallback;
        if (storage.migrationState.isMigrated()) {
            links = CatalogEntry.mergeCatalogs(fallback, loadStoredLinks(storage));
        }
        try {
            String serialized = CatalogEntry.writeCatalogs(links);
            // Storage is written only when the serialized text differs. A failed read or write
            // skips the migrated flag but still returns the list.
            if (!serialized.equals(storage.linkStore.read())) {
                storage.linkStore.write(serialized);
            }
            storage.migrationState.setMigrated(true);
        } catch (IOException ignored) {
        }
        CatalogSelector.saveCatalogs(context, fallback);
        return CatalogEntry.enabledCatalogs(links);
    }

    /**
     * Read-only counterpart of syncLinks: same enabled list, without writing storage or saving the
     * fallback.
     */
    static synchronized List<CatalogEntry> loadLinks(Context context, List<CatalogEntry> fallback) {
        LinkStorage storage = LinkStorage.get(context);
        if (!storage.migrationState.isMigrated()) {
            return CatalogEntry.enabledCatalogs(fallback);
        }
        return CatalogEntry.enabledCatalogs(CatalogEntry.mergeCatalogs(fallback, loadStoredLinks(storage)));
    }
}
