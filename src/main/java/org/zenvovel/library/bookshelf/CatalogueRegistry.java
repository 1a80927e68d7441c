/*
 * Manages the catalogue list the app shows: it downloads a default catalogue configuration, lets
 * users add, edit, remove and toggle their own catalogue addresses, and refreshes catalogue titles
 * at most once a week unless forced. Stored state lives in LinkStorage (config JSON, ETag,
 * language, fetch and update times) and is read back through readConfig, while LinkCatalog applies
 * each edit to the parsed entry list. Network work runs asynchronously through HttpApi and
 * Catalog. Results reach callers through callbacks posted to the main thread, and a null callback
 * is ignored. Add operations check the address before the network probe and again after it,
 * because the stored list may change meanwhile.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.HttpApi;

public abstract class CatalogueRegistry {
    /**
     * Minimum gap between title refreshes in refreshAllCatalogues, compared with the stored
     * updateTime; force bypasses it.
     */
    private static final long UPDATE_INTERVAL = 604800000L; // one week
    private static final String DEFAULT_CATALOGUE = "https://catalogues.example/api/v1/catalogues/default.json";
    private static final String TAG = "BookApp.Catalogues";
    /**
     * Age after which isCacheStale treats the stored default configuration as due for download
     * again.
     */
    private static final long DEFAULT_CATALOGUE_CACHE_INTERVAL = 86400000L; // one day

    /**
     * Downloads regardless of cache age; the callback still gets either the new list or the stored
     * one.
     */
    public static void fetchDefaultCatalogue(Context context, CataloguesCallback callback) {
        downloadDefaultCatalogue(context, callback);
    }

    /**
     * Returns true only when a download was started. On false the cached config is still fresh for
     * the current language, and the callback is never called.
     */
    static boolean fetchDefaultCatalogueIfNeeded(Context context, CataloguesCallback callback) {
        LinkStorage storage = LinkStorage.of(context);
        String language = getAcceptLanguage(context);
        if (!isCacheStale(storage, language))
            return false;
        downloadDefaultCatalogue(context, callback);
        return true;
    }

    /**
     * Sends a conditional request for the default configuration, and each response branch ends
     * with one delivery. The stored list is delivered on 304, other statuses, a wrong content
     * type, bad JSON or a failure callback; the list built from the newly parsed configuration is
     * delivered on success.
     */
    private static void downloadDefaultCatalogue(Context context, CataloguesCallback callback) {
        String language = getAcceptLanguage(context);
        // The listener below holds only the application context, not the caller's context.
        Context appContext = context.getApplicationContext();
        LinkStorage storage = LinkStorage.of(appContext);
        NativeFormats.initialize(appContext);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", language);
        // A stored ETag is tied to the language it was fetched with, so If-None-Match is sent only
        // when that language matches. An empty ETag means none was recorded.
        if (language.equals(storage.language.getValue())) {
            String etag = storage.etag.getValue();
            if (!etag.isEmpty()) {
                headers.put("If-None-Match", etag);
            }
        }
        HttpApi.fetch(DEFAULT_CATALOGUE, headers, 1024 * 1024, new HttpApi.ResponseListener() {
            @Override
            public void onResponse(HttpApi.HttpResponse response) {
                // 304 means the stored body is still current. Only the fetch time, language and
                // ETag are rewritten, which restarts the one-day cache window.
                if (response.statusCode() == 304) {
                    deliverCacheHeaders(storage, language, response);
                    deliverCatalogues(callback, listCatalogues(appContext));
                    return;
                }
                // Other statuses leave the stored config and cache headers untouched, so the next
                // staleness check tries again.
                if (response.statusCode() != 200) {
                    deliverCatalogues(callback, listCatalogues(appContext));
                    return;
                }
                // A value such as "application/json; charset=utf-8" still passes the lower-cased
                // prefix test.
                String contentType = response.header("content-type");
                if (contentType == null
                        || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                    deliverCatalogues(callback, listCatalogues(appContext));
                    return;
                }
                String body = new String(response.body(), StandardCharsets.UTF_8);
                CatalogueConfig config;
                try {
                    config = CatalogueConfig.parse(body);
                } catch (IOException e) {
                    Log.w(TAG, "Invalid catalogue configuration", e);
                    deliverCatalogues(callback, listCatalogues(appContext));
                    return;
                }
                // Links are synced and the body saved before deliverCacheHeaders advances the
                // fetch time. If one of these steps throws, the fetch time stays old and the cache
                // stays stale.
                LinkCatalog.syncLinks(appContext, config.catalogues);
                storage.configJson.setValue(body);
                CatalogSelector.applyFeed(appContext, config);
                deliverCacheHeaders(storage, language, response);
                // Builds the delivered list from the freshly parsed entries rather than rereading
                // storage.
                deliverCatalogues(callback, deliverInfos(appContext, config.catalogues));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                deliverCatalogues(callback, listCatalogues(appContext));
            }
        });
    }

    /**
     * An absent ETag header is stored as an empty string, which suppresses If-None-Match on the
     * next request.
     */
    private static void saveCacheHeaders(LinkStorage storage, String language, HttpApi.HttpResponse response) {
        storage.fetchTime.setValue(String.valueOf(System.currentTimeMillis()));
        storage.language.setValue(language);
        String etag = response.header("etag");
        storage.etag.setValue(etag != null ? etag : "");
    }

    /**
     * Returns true when refreshes were started. completionCallback is posted to the main thread
     * once every visible entry has finished, and it is not run at all when false is returned.
     */
    public static boolean refreshAllCatalogues(Context context, boolean force,
            Runnable completionCallback) {
        Context appContext = context.getApplicationContext();
        LinkStorage storage = LinkStorage.of(appContext);
        // Without force this runs at most once per UPDATE_INTERVAL. An unreadable update time
        // counts as overdue.
        if (!force && !isUpdateOverdue(storage)) {
            return false;
        }
        List<CatalogEntry> catalogues = readEntries(appContext);
        List<CatalogEntry> visible = LinkCatalog.getVisibleLinks(appContext, catalogues);
        // Recording the time even with nothing to refresh keeps the weekly check from passing
        // again straight away.
        if (visible.isEmpty()) {
            touchUpdateTime(storage);
            return false;
        }
        NativeFormats.initialize(appContext);
        // counts outstanding refreshes; the last one records the update time
        int[] remaining = {visible.size()};
        Runnable oneFinished = () -> {
            // The decrement runs under the array's lock so that completions arriving on different
            // threads cannot lose a count.
            synchronized (remaining) {
                if (--remaining[0] != 0)
                    return;
            }
            touchUpdateTime(storage);
            runOnMainThread(completionCallback);
        };
        for (CatalogEntry catalogue : visible) {
            // Entries with a user-set title are not fetched, but they still count down, or the
            // total would never reach zero.
            if (catalogue.customTitle) {
                oneFinished.run();
                continue;
            }
            // Non-custom entries get their current title written back before the fetch;
            // storeCatalogueContent later overwrites it with the fetched title.
            if (!catalogue.custom)
                LinkCatalog.setLinkTitle(appContext, catalogues, catalogue.href, catalogue.title);
            refreshCatalogueTitle(appContext, catalogues, catalogue.href, oneFinished);
        }
        return true;
    }

    private static void touchUpdateTime(LinkStorage storage) {
        storage.updateTime.setValue(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Each path ends in one completionCallback run, either directly when the Catalog cannot be
     * created or the request throws, or through storeCatalogueContent.
     */
    private static void refreshCatalogueTitle(Context context, List<CatalogEntry> catalogues,
            String href, Runnable completionCallback) {
        Catalog catalog;
        try {
            catalog = Catalog.create(href);
        } catch (RuntimeException ignored) {
            completionCallback.run();
            return;
        }
        try {
            catalog.requestMoreContent(new Catalog.Callback() {
                @Override
                public void onSuccess() {
                    deliverRefresh(context, catalogues, href, catalog, completionCallback);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    Log.w(TAG, "Cannot refresh title for " + href + ": " + error.message);
                    // Failure also goes through storeCatalogueContent, which reads whatever title
                    // the catalog holds and then closes it.
                    deliverRefresh(context, catalogues, href, catalog, completionCallback);
                }
            });
        } catch (RuntimeException ignored) {
            catalog.close();
            completionCallback.run();
        }
    }

    /**
     * The finally block closes the catalog and counts down even when getTitle throws, so one bad
     * catalogue cannot stall the refresh countdown.
     */
    private static void storeCatalogueContent(Context context, List<CatalogEntry> catalogues,
            String href, Catalog catalog, Runnable completionCallback) {
        try {
            String title = catalog.getTitle();
            LinkCatalog.setLinkTitle(context, catalogues, href, title);
        } catch (RuntimeException ignored) {
        } finally {
            catalog.close();
            completionCallback.run();
        }
    }

    /**
     * Replaces the address and title of the entry configId. A null or blank title means the probed
     * title is used and the entry is not flagged custom-titled. Errors are STORAGE_FAILED when
     * configId is not an enabled entry or the update fails, ALREADY_EXISTS when another entry has
     * the address, or the probe's own error.
     */
    public static void addCatalogueWithTitle(Context context,
            String configId, String address, String title, ResultListener callback) {
        final String customTitle = title != null ? title.trim() : "";
        final String href = normalizeUrl(address);
        if (href == null) {
            notifyFailure(callback, CatalogueError.INVALID_ADDRESS);
            return;
        }
        final Context appContext = context.getApplicationContext();
        List<CatalogEntry> catalogues = readEntries(appContext);
        // These checks fail fast before any network work and are repeated after the probe.
        if (!LinkCatalog.isEnabledLink(appContext, catalogues, configId)) {
            notifyFailure(callback, CatalogueError.STORAGE_FAILED);
            return;
        }
        if (LinkCatalog.hasOtherLink(appContext, catalogues, href, configId)) {
            notifyFailure(callback, CatalogueError.ALREADY_EXISTS);
            return;
        }
        checkCustomCatalogue(appContext, href, new AddCallback() {
            @Override
            public void onSuccess(String checkedTitle) {
                // Storage is reread because the list may have changed while the probe ran.
                List<CatalogEntry> catalogues = loadCatalogues(appContext);
                if (!LinkCatalog.isEnabledLink(appContext, catalogues, configId)) {
                    deliverFailure(callback, CatalogueError.STORAGE_FAILED);
                    return;
                }
                if (LinkCatalog.hasOtherLink(appContext, catalogues, href, configId)) {
                    deliverFailure(callback, CatalogueError.ALREADY_EXISTS);
                    return;
                }
                // A title of "  My shelf " trims to "My shelf" and wins over the probed title. The
                // true flag then marks the entry custom, so refreshAllCatalogues leaves it alone.
                String name = customTitle.isEmpty() ? checkedTitle : customTitle;
                if (LinkCatalog.updateLink(appContext, catalogues, configId, href, name,
                        !customTitle.isEmpty())) {
                    List<CatalogueInfo> list = deliverInfos(appContext, catalogues);
                    deliverList(callback, list);
                } else {
                    deliverFailure(callback, CatalogueError.STORAGE_FAILED);
                }
            }

            @Override
            public void onError(CatalogueError error, ErrorResponse details) {
                deliverError(callback, error, details);
            }
        });
    }

    /**
     * Same flow as addCatalogueWithTitle, but it appends a new entry and passes null where that
     * method passes the entry being edited.
     */
    public static void addCatalogue(final Context context,
            String address, String title, ResultListener callback) {
        final String customTitle = title != null ? title.trim() : "";
        final String href = normalizeUrl(address);
        if (href == null) {
            notifyFailure(callback, CatalogueError.INVALID_ADDRESS);
            return;
        }
        final Context appContext = context.getApplicationContext();
        List<CatalogEntry> catalogues = readEntries(appContext);
        if (LinkCatalog.hasOtherLink(appContext, catalogues, href, null)) {
            notifyFailure(callback, CatalogueError.ALREADY_EXISTS);
            return;
        }
        checkCustomCatalogue(appContext, href, new AddCallback() {
            @Override
            public void onSuccess(String checkedTitle) {
                List<CatalogEntry> catalogues = loadCatalogues(appContext);
                if (LinkCatalog.hasOtherLink(appContext, catalogues, href, null)) {
                    deliverFailure(callback, CatalogueError.ALREADY_EXISTS);
                    return;
                }
                String name = customTitle.isEmpty() ? checkedTitle : customTitle;
                if (LinkCatalog.addLink(appContext, catalogues, href, name, !customTitle.isEmpty())) {
                    List<CatalogueInfo> list = deliverInfos(appContext, catalogues);
                    deliverList(callback, list);
                } else {
                    deliverFailure(callback, CatalogueError.STORAGE_FAILED);
                }
            }

            @Override
            public void onError(CatalogueError error, ErrorResponse details) {
                deliverError(callback, error, details);
            }
        });
    }

    /**
     * Runs synchronously with no network work or callbacks, returning LinkCatalog's result.
     */
    public static boolean deleteCatalogue(Context context,
            String id) {
        Context appContext = context.getApplicationContext();
        List<CatalogEntry> catalogues = readEntries(appContext);
        return LinkCatalog.removeLink(appContext, catalogues, id);
    }

    public static boolean setCatalogueActive(Context context,
            String id, boolean active) {
        Context appContext = context.getApplicationContext();
        List<CatalogEntry> catalogues = readEntries(appContext);
        return LinkCatalog.setLinkEnabled(appContext, catalogues, id, active);
    }

    /**
     * Compares configId with stored addresses after both go through CatalogEntry.normalizeUrl, and
     * returns the first match's enabled flag. With no match, the entry counts as visible only when
     * the feed revision is empty and CatalogSelector reports it as current.
     */
    public static boolean isCatalogueVisible(Context context,
            String configId) {
        Context appContext = context.getApplicationContext();
        CatalogueConfig feed = readConfig(appContext);
        String value = CatalogEntry.normalizeUrl(configId);
        for (CatalogEntry entry : LinkCatalog.getLinks(appContext, feed.catalogues)) {
            if (value.equals(CatalogEntry.normalizeUrl(entry.href)))
                return entry.enabled;
        }
        return feed.revision.isEmpty() && CatalogSelector.isCurrentCatalog(appContext, configId);
    }

    /**
     * Synchronous, unmodifiable snapshot of the stored entries.
     */
    public static List<CatalogueInfo> listCatalogues(Context context) {
        Context appContext = context.getApplicationContext();
        List<CatalogEntry> catalogues = readEntries(context);
        return buildInfos(appContext, catalogues);
    }

    static String hostOf(String address) {
        return extractHost(address);
    }

    static boolean isAuthFailure(String errorMessage) {
        return isAuthenticationError(errorMessage);
    }

    /**
     * Forwards unchanged to saveCacheHeaders; the deliver and load methods below likewise only
     * forward to private helpers.
     */
    static void deliverCacheHeaders(LinkStorage storage, String language, HttpApi.HttpResponse response) {
        saveCacheHeaders(storage, language, response);
    }

    static void deliverRefresh(Context context, List<CatalogEntry> catalogues, String href, Catalog catalog, Runnable completionCallback) {
        storeCatalogueContent(context, catalogues, href, catalog, completionCallback);
    }

    static void deliverList(ResultListener callback, List<CatalogueInfo> catalogues) {
        notifyCatalogues(callback, catalogues);
    }

    static void deliverCatalogues(CataloguesCallback callback, List<CatalogueInfo> catalogues) {
        postCatalogues(callback, catalogues);
    }

    static void deliverFailure(ResultListener callback, CatalogueError failure) {
        notifyFailure(callback, failure);
    }

    static void deliverError(ResultListener callback, CatalogueError failure, ErrorResponse details) {
        notifyError(callback, failure, details);
    }

    static List<CatalogEntry> loadCatalogues(Context context) {
        return readEntries(context);
    }

    static List<CatalogueInfo> deliverInfos(Context context, List<CatalogEntry> catalogues) {
        return buildInfos(context, catalogues);
    }

    /**
     * The cache is stale when the language changed since the last fetch, when the stored time is
     * not a number (for example empty before the first fetch), or when a day has passed. Fetched
     * at T, it becomes stale once the current time reaches T + 86,400,000 ms.
     */
    private static boolean isCacheStale(LinkStorage storage, String language) {
        if (!language.equals(storage.language.getValue()))
            return true;
        try {
            long fetchedAt = Long.parseLong(storage.fetchTime.getValue());
            return fetchedAt + DEFAULT_CATALOGUE_CACHE_INTERVAL <= System.currentTimeMillis();
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    /**
     * Applies the same rule as isCacheStale, using the one-week interval and updateTime.
     */
    private static boolean isUpdateOverdue(LinkStorage storage) {
        try {
            long updatedAt = Long.parseLong(storage.updateTime.getValue());
            return updatedAt + UPDATE_INTERVAL <= System.currentTimeMillis();
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    /**
     * stored takes LinkCatalog.isEnabledLink for the entry's address and refreshable takes the
     * entry's customTitle flag. The result is wrapped unmodifiable.
     */
    private static List<CatalogueInfo> buildInfos(Context context,
            List<CatalogEntry> catalogues) {
        List<CatalogueInfo> result = new ArrayList<>();
        for (CatalogEntry catalogue : LinkCatalog.getLinks(context, catalogues)) {
            result.add(new CatalogueInfo(
                    catalogue.href, catalogue.title,
                    catalogue.enabled, LinkCatalog.isEnabledLink(context, catalogues, catalogue.href),
                    catalogue.customTitle));
        }
        return Collections.unmodifiableList(result);
    }

    private static List<CatalogEntry> readEntries(Context context) {
        return readConfig(context).catalogues;
    }

    /**
     * Stored JSON that fails to parse yields an empty config instead of an exception, so listing
     * methods then return an empty list.
     */
    static CatalogueConfig readConfig(Context context) {
        try {
            LinkStorage storage = LinkStorage.of(context);
            return CatalogueConfig.parseOrLegacy(storage.configJson.getValue());
        } catch (IOException ignored) {
            return CatalogueConfig.empty();
        }
    }

    /**
     * Keeps only the buildInfos entries whose enabled flag is set, preserving their order.
     */
    static List<CatalogueInfo> getEnabledCatalogues(Context context) {
        Context appContext = context.getApplicationContext();
        List<CatalogueInfo> result = new ArrayList<>();
        for (CatalogueInfo info : buildInfos(appContext, readEntries(appContext))) {
            if (info.enabled)
                result.add(info);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Probes an address by requesting its first content. The AtomicBoolean lets exactly one of the
     * timeout, success, failure or synchronous-exception paths close the catalog and call back;
     * any later arrival returns early.
     */
    private static void checkCustomCatalogue(Context context,
            final String href, final AddCallback callback) {
        NativeFormats.initialize(context);
        final Catalog catalog;
        try {
            catalog = Catalog.create(href);
        } catch (RuntimeException ignored) {
            callback.onError(CatalogueError.NOT_OPDS, null);
            return;
        }
        final AtomicBoolean done = new AtomicBoolean();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) {
                Log.w(TAG, "Timed out while checking custom catalogue " + href);
                catalog.close();
                callback.onError(CatalogueError.NETWORK_ERROR,
                        new ErrorResponse(28, 0, "", href));
            }
        };
        // After 10,000 ms the timeout reports NETWORK_ERROR with an ErrorResponse built from fixed
        // values and the address.
        handler.postDelayed(timeout, 10_000);
        try {
            catalog.requestMoreContent(new Catalog.Callback() {
                @Override
                public void onSuccess() {
                    if (!done.compareAndSet(false, true))
                        return;
                    // Cancels the pending timeout post; done already stops it from acting.
                    handler.removeCallbacks(timeout);
                    String title = null;
                    try {
                        title = catalog.getTitle();
                    } catch (RuntimeException ignored) {
                    } finally {
                        catalog.close();
                    }
                    // A missing or whitespace-only title falls back to the address's host.
                    callback.onSuccess(title == null || title.trim().isEmpty()
                            ? hostOf(href) : title.trim());
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    if (!done.compareAndSet(false, true))
                        return;
                    handler.removeCallbacks(timeout);
                    catalog.close();
                    // An authentication prompt still means the address answered, so the address is
                    // accepted with its host as the name.
                    if (isAuthenticationError(error.message)) {
                        callback.onSuccess(hostOf(href));
                        return;
                    }
                    Log.w(TAG, "Cannot load custom catalogue " + href
                            + ": " + error.message);
                    // networkCode 60 maps to CERTIFICATE_ERROR, code 0 with an empty message maps
                    // to NOT_OPDS, and anything else maps to NETWORK_ERROR.
                    callback.onError(error.networkCode == 60
                                    ? CatalogueError.CERTIFICATE_ERROR
                                    : error.networkCode == 0 && error.message.isEmpty()
                                            ? CatalogueError.NOT_OPDS
                                            : CatalogueError.NETWORK_ERROR,
                            error);
                }
            });
        } catch (RuntimeException ignored) {
            if (done.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout);
                catalog.close();
                callback.onError(CatalogueError.NOT_OPDS, null);
            }
        }
    }

    /**
     * Handles a null message: equals on the literal returns false, and the null check guards
     * startsWith.
     */
    private static boolean isAuthenticationError(String message) {
        return "Authentication cancelled".equals(message)
                || message != null
                        && message.startsWith("Authentication required for ");
    }

    /**
     * Returns the input unchanged when it is not a valid URI or has no host part.
     */
    private static String extractHost(String address) {
        try {
            String host = new URI(address).getHost();
            if (host != null)
                return host;
        } catch (URISyntaxException ignored) {
        }
        return address;
    }

    /**
     * Maps the device locale to an Accept-Language value with an English fallback, and the result
     * also serves as the cache's language key. German gives "de, en-GB;q=0.8", en-US gives "en,
     * en-GB;q=0.9", zh with script Hant gives "zh-TW, zh;q=0.9, en-GB;q=0.8", and an unlisted
     * language such as Japanese gives "en-GB, en;q=0.9".
     */
    private static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        String supported;
        switch (language) {
            case "bg":
            case "de":
            case "fr":
            case "es":
            case "pl":
            case "ru":
            case "sl":
            case "uk":
                supported = language;
                break;
            case "en":
                supported = "GB".equals(country) ? "en-GB" : "en";
                break;
            case "zh":
                supported = "TW".equals(country)
                        || "Hant".equalsIgnoreCase(locale.getScript()) ? "zh-TW" : "zh";
                break;
            default:
                supported = "en-GB";
                break;
        }
        if ("en-GB".equals(supported))
            return "en-GB, en;q=0.9";
        if ("en".equals(supported))
            return "en, en-GB;q=0.9";
        if ("zh-TW".equals(supported))
            return "zh-TW, zh;q=0.9, en-GB;q=0.8";
        return supported + ", en-GB;q=0.8";
    }

    private static String normalizeUrl(String address) {
        if (address == null) {
            return null;
        }
        address = address.trim();
        if (address.length() == 0)
            return null;
        if (!address.contains("://"))
            address = "https://" + address;
        final URI validated;
        try {
            validated = new URI(address).normalize();
            final String scheme = validated.getScheme();
            if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                    || validated.getHost() == null) {
                return null;
            }
        } catch (URISyntaxException e) {
            return null;
        }
        // toASCIIString percent-encodes non-ASCII characters. Everything from '#' on is dropped,
        // so addresses differing only in their anchor compare equal.
        address = validated.toASCIIString();
        final int fragmentStart = address.indexOf('#');
        if (fragmentStart >= 0)
            address = address.substring(0, fragmentStart);
        return address;
    }

    /**
     * Posts onSuccess to the main looper; a null callback is ignored.
     */
    private static void notifyCatalogues(final ResultListener callback,
            final List<CatalogueInfo> catalogues) {
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(catalogues);
            }
        });
    }

    private static void notifyError(final ResultListener callback,
            final CatalogueError error, final ErrorResponse details) {
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error, details);
            }
        });
    }

    private static void notifyFailure(ResultListener callback, CatalogueError error) {
        notifyError(callback, error, null);
    }

    /**
     * Posts the completion callback to the main looper; null is ignored.
     */
    private static void runOnMainThread(Runnable callback) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback);
    }

    private static void postCatalogues(final CataloguesCallback callback,
            final List<CatalogueInfo> catalogues) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onCatalogues(catalogues));
    }

    /**
     * Result channel of checkCustomCatalogue; onSuccess carries the title the new entry should
     * get.
     */
    private interface AddCallback {
        void onSuccess(String title);

        void onError(CatalogueError error, ErrorResponse details);
    }

    public enum CatalogueError {
        INVALID_ADDRESS,
        ALREADY_EXISTS,
        NETWORK_ERROR,
        CERTIFICATE_ERROR,
        NOT_OPDS,
        STORAGE_FAILED
    }

    public interface CataloguesCallback {
        void onCatalogues(List<CatalogueInfo> catalogues);
    }

    public interface ResultListener {
        void onSuccess(List<CatalogueInfo> catalogues);

        void onError(CatalogueError error, ErrorResponse details);
    }

    /**
     * Immutable snapshot of one entry; the private constructor means only this class creates
     * instances.
     */
    public static final class CatalogueInfo {
        public final String url;
        public final String title;
        public final boolean enabled;
        /**
         * Set from LinkCatalog.isEnabledLink in buildInfos.
         */
        public final boolean stored;
        /**
         * Set from the entry's customTitle flag.
         */
        public final boolean refreshable;

        private CatalogueInfo(String url, String title, boolean enabled,
                boolean stored, boolean refreshable) {
            this.url = url;
            this.title = title;
            this.enabled = enabled;
            this.stored = stored;
            this.refreshable = refreshable;
        }
    }
}
