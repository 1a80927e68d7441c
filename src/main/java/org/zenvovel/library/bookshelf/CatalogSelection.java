/*
 * Picks the catalog server and widget URLs from parsed catalog entries and stores them in the
 * AppComponent settings. The preferred entry is the one with id "readino", else the first that has
 * a link with id "widget". Readers use the stored server URL first, then the preferred entry from
 * stored config, then a built-in default. The class-level synchronized methods call each other,
 * which the reentrant monitor allows.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

abstract class CatalogSelection {
    private static List loadEntries(AppComponent appComponent) {
        try {
            // A config that fails to parse counts as no catalogs.
            return CatalogInfo.parseStored(appComponent.catalogConfig.getValue());
        } catch (IOException ignored) {
            return Collections.emptyList();
        }
    }

	static synchronized void saveEntries(Context context, List catalogs) {
        final CatalogInfo preferredCatalog = findPreferredEntry(catalogs);
        // Nothing is saved unless the preferred entry has an http or https URL with a host.
        if (preferredCatalog == null || !isHttpUrl(preferredCatalog.href)) {
            return;
        }

        final AppComponent appComponent = AppComponent.get(context);
        final String previousUrl = getSelectedUrl(context);
        // Switching to a different catalog, compared after normalizing both URLs, clears cached
        // server data so it does not mix with the new server.
        if (!CatalogInfo.normalizeUrl(previousUrl).equals(CatalogInfo.normalizeUrl(preferredCatalog.href))) {
            appComponent.cachedServerData.setValue("");
        }

        appComponent.serverUrl.setValue(preferredCatalog.href);
        final CatalogInfo.CatalogLink widgetLink = findWidgetLink(preferredCatalog);
        if (widgetLink != null) {
            final String widgetHref = stripUrlTemplate(widgetLink.href);
            // The check uses the part before any URI template, but the full templated href is what
            // gets stored.
            if (isHttpUrl(widgetHref)) {
                appComponent.widgetUrl.setValue(widgetLink.href);
            }
        }
    }

	static synchronized void saveCatalogRoot(Context context, CatalogConfig config) {
        saveEntries(context, config.catalogues);
        // A matching promotion that targets the root link of the same catalog overrides the widget
        // URL set by saveEntries; only the first match applies.
        for (CatalogConfig.Promotion promotion : (List<CatalogConfig.Promotion>) config.promotions) {
            if ("readino".equals(promotion.id)
                    && "readino".equals(promotion.target.catalogueId)
                    && "root".equals(promotion.target.linkId)) {
                AppComponent.get(context).widgetUrl.setValue(promotion.content.href);
                return;
            }
        }
    }

	static synchronized String getServerUrl(Context context) {
        final AppComponent appComponent = AppComponent.get(context);
        String storedUrl = appComponent.serverUrl.getValue();
        if (!TextUtils.isEmpty(storedUrl)) {
            return storedUrl;
        }

        final CatalogInfo preferredCatalog = findPreferredEntry(loadEntries(appComponent));
        return preferredCatalog != null ? preferredCatalog.href : "https://catalog.example/api/v2/opds2";
    }

	static synchronized String getSelectedUrl(Context context) {
        final List<CatalogInfo> catalogs = loadEntries(AppComponent.get(context));
        final CatalogInfo preferredCatalog = findPreferredEntry(catalogs);
        if (preferredCatalog != null) {
            return preferredCatalog.href;
        }

        // Use a promoted catalog only when it is the single one
        CatalogInfo onlyPromotedCatalog = null;
        for (CatalogInfo catalog : catalogs) {
            if (!catalog.promoted) {
                continue;
            }
            if (onlyPromotedCatalog != null) {
                return getServerUrl(context);
            }
            onlyPromotedCatalog = catalog;
        }

        return onlyPromotedCatalog != null ? onlyPromotedCatalog.href : getServerUrl(context);
    }

	static synchronized boolean isCurrentUrl(Context context, String href) {
        return CatalogInfo.normalizeUrl(getServerUrl(context))
                .equals(CatalogInfo.normalizeUrl(href));
    }

	static CatalogInfo findPreferredEntry(List<CatalogInfo> catalogs) {
        // Two passes make an id match win over an earlier entry with a widget link; an empty list
        // gives null.
        for (CatalogInfo catalog : catalogs) {
            if ("readino".equals(catalog.id)) {
                return catalog;
            }
        }
        for (CatalogInfo catalog : catalogs) {
            if (findWidgetLink(catalog) != null) {
                return catalog;
            }
        }
        return null;
    }

    private static CatalogInfo.CatalogLink findWidgetLink(CatalogInfo catalog) {
        if (catalog != null) {
            for (CatalogInfo.CatalogLink link : (List<CatalogInfo.CatalogLink>) catalog.links) {
                if (isWidgetLink(link)) {
                    return link;
                }
            }
        }
        return null;
    }

    static boolean isWidgetLink(CatalogInfo.CatalogLink link) {
        return link != null && "widget".equals(link.id);
    }

    /**
     * Accepts exactly the entries findPreferredEntry could choose.
     */
    static boolean isSupportedEntry(CatalogInfo catalog) {
        return catalog != null && ("readino".equals(catalog.id) || findWidgetLink(catalog) != null);
    }

    private static boolean isHttpUrl(String href) {
        final Uri uri = Uri.parse(href);
        // The scheme is compared ignoring case, and a URL without a host is rejected.
        return ("http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    // Cuts the href at the start of a URI template
    private static String stripUrlTemplate(String href) {
        final int templateStart = href.indexOf('{');
        // For example "abc{x}" becomes "abc", and an href without '{' is returned unchanged.
        return templateStart >= 0 ? href.substring(0, templateStart) : href;
    }
}
