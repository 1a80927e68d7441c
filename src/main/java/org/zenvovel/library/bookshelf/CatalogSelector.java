/*
 * Picks a primary catalog from catalog entries and keeps its address and widget link in
 * LinkStorage. applyFeed passes parsed catalogs to saveCatalogs, which picks the primary with
 * findPrimaryCatalog and writes the current and widget hrefs. getCurrentCatalogUrl and
 * getDefaultCatalogUrl read those values back, falling back to the stored catalog JSON and then to
 * a built-in URL. The public-facing methods are synchronized on the class, so their reads and
 * writes of storage do not interleave with each other.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Выбор основного каталога и ссылки на виджет. */
abstract class CatalogSelector {
    /**
     * An IOException from reading the stored JSON yields an empty list, so callers fall through to
     * their defaults.
     */
    private static List loadCatalogs(LinkStorage storage) {
        try {
            return CatalogEntry.catalogsFromJson(storage.catalogsJson.read());
        } catch (IOException ignored) {
            return Collections.emptyList();
        }
    }

    /** Каталог с известным идентификатором, а если такого нет — первый каталог
     со ссылкой на виджет. */
    static CatalogEntry findPrimaryCatalog(List optCatalogues) {
        // Two passes are needed so that a catalog with the fixed id wins even when an earlier
        // entry already has a widget link.
        for (CatalogEntry catalog : (List<CatalogEntry>) optCatalogues)
            if ("readino".equals(catalog.catalogId)) return catalog;
        for (CatalogEntry catalog : (List<CatalogEntry>) optCatalogues)
            if (findWidgetLink(catalog) != null) return catalog;
        return null;
    }

    /**
     * Applies the same test as findPrimaryCatalog to a single entry; null gives false.
     */
    static boolean isPrimaryCandidate(CatalogEntry optCatalogue) {
        return optCatalogue != null
                && ("readino".equals(optCatalogue.catalogId)
                || findWidgetLink(optCatalogue) != null);
    }

    /** Если ссылка не полная, она нам не подходит. */
    private static boolean isHttpUrl(String url) {
        Uri uri = Uri.parse(url);
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    /** Отрезает шаблонную часть ссылки, начиная с '{'. */
    private static String stripTemplate(String url) {
        int ix = url.indexOf('{');
        return ix >= 0 ? url.substring(0, ix) : url;
    }

    /** Первая ссылка каталога с идентификатором widget. */
    private static CatalogEntry.CatalogLink findWidgetLink(CatalogEntry catalog) {
        if (catalog != null)
            for (CatalogEntry.CatalogLink link : (List<CatalogEntry.CatalogLink>) catalog.links)
                if (isWidgetLink(link)) return link;
        return null;
    }

    static boolean isWidgetLink(CatalogEntry.CatalogLink link) {
        return link != null && "widget".equals(link.linkId);
    }

    static synchronized boolean isCurrentCatalog(Context context, String href) {
        // Both sides are normalized the same way before comparing, so formatting differences
        // handled by normalizeUrl do not count.
        return CatalogEntry.normalizeUrl(getCurrentCatalogUrl(context)).equals(CatalogEntry.normalizeUrl(href));
    }

    /**
     * Lookup order: the stored current href, then the primary from the stored catalog list, then a
     * built-in fallback URL.
     */
    static synchronized String getCurrentCatalogUrl(Context context) {
        LinkStorage storage = LinkStorage.fromContext(context);
        String currentHref = storage.currentHref.read();
        if (!TextUtils.isEmpty(currentHref)) return currentHref;
        CatalogEntry primary = findPrimaryCatalog(loadCatalogs(storage));
        return primary != null ? primary.href : "https://catalog.example/api/v2/opds2";
    }

    /**
     * Reads the stored catalog list, not a list passed in, so during saveCatalogs it still
     * reflects the previous state.
     */
    static synchronized String getDefaultCatalogUrl(Context context) {
        List catalogs = loadCatalogs(LinkStorage.fromContext(context));
        CatalogEntry primary = findPrimaryCatalog(catalogs);
        if (primary != null) return primary.href;
        // Единственный отмеченный каталог; если их несколько — текущий.
        CatalogEntry defaultCatalogue = null;
        for (Object o : catalogs) {
            CatalogEntry catalogue = (CatalogEntry) o;
            if (!catalogue.promoted) continue;
            // A second promoted catalog makes the choice ambiguous, so the current URL is used;
            // for example, with A and B both promoted, the loop returns at B.
            if (defaultCatalogue != null) return getCurrentCatalogUrl(context);
            defaultCatalogue = catalogue;
        }
        return defaultCatalogue != null ? defaultCatalogue.href : getCurrentCatalogUrl(context);
    }

    /**
     * Nothing is written unless a primary exists and its href is an absolute http(s) URL with a
     * host.
     */
    static synchronized void saveCatalogs(Context context, List catalogs) {
        CatalogEntry primary = findPrimaryCatalog(catalogs);
        if (primary == null || !isHttpUrl(primary.href)) return;
        LinkStorage storage = LinkStorage.fromContext(context);
        // The default is computed before currentHref is overwritten; if it differs from the new
        // primary, the cached default is cleared.
        if (!CatalogEntry.normalizeUrl(getDefaultCatalogUrl(context)).equals(
                CatalogEntry.normalizeUrl(primary.href))) {
            storage.cachedDefaultHref.write("");
        }
        storage.currentHref.write(primary.href);

        CatalogEntry.CatalogLink widget = findWidgetLink(primary);
        // Only the part before '{' must be an absolute http(s) URL, but the full template is
        // stored.
        if (widget != null && isHttpUrl(stripTemplate(widget.linkHref))) {
            storage.widgetHref.write(widget.linkHref);
        }
    }

    /** Сохраняет каталоги и адрес виджета из подходящего промо-блока. */
    static synchronized void applyFeed(Context context, CatalogFeedParser parser) {
        // Catalogs are saved first, so a matching promotion overrides the widget href that
        // saveCatalogs may have written.
        saveCatalogs(context, parser.catalogues);
        for (CatalogFeedParser.Promotion promotion : (List<CatalogFeedParser.Promotion>) parser.promotions) {
            if ("readino".equals(promotion.provider)
                    && "readino".equals(promotion.target.catalogId)
                    && "root".equals(promotion.target.path)) {
                LinkStorage.fromContext(context).widgetHref.write(promotion.action.url);
                // Only the first matching promotion is applied.
                break;
            }
        }
    }
}
