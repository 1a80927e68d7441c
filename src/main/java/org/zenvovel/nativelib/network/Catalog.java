/*
 * Wraps a native catalog handle and gives Java access to browsing, paging, search, sign-in,
 * downloads and raw HTTP requests. Queries such as entries, groups and links return handles or
 * string arrays synchronously, which are wrapped here into Entry, CatalogGroup, Catalog or
 * CatalogLink objects. Network work goes to the bridge with a callback. Most methods adapt a
 * public listener into a bridge callback, while Callback and Runnable arguments are passed through
 * directly. Every public instance method is synchronized, so calls on one Catalog run one at a
 * time, and release frees the handle with the catalog-specific bridge call.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvovel.filesystem.RegularFile;

public final class Catalog extends NativeObject {
    /**
     * Handle returned by addProfileChangeListener. Its release override frees it with
     * releaseProfileChangeListener rather than releaseCatalog.
     */
    public static final class ProfileSubscription extends NativeObject {
        ProfileSubscription(long nativeHandle) {
            super(nativeHandle);
        }

        @Override
        void release(long nativeHandle) {
            NativeBridge.releaseProfileChangeListener(nativeHandle);
        }
    }

    /**
     * Built only by getLink, from a three-element native array in the order type, title, href.
     */
    public static final class CatalogLink {
        private final String relation;
        private final String type;
        private final String title;
        private final String href;

        @NonNull public String getType() { return type; }
        @NonNull public String getHref() { return href; }
        @NonNull public String getTitle() { return title; }

        private CatalogLink(
            @NonNull String relation,
            @NonNull String[] values
        ) {
            this.relation = relation;
            // values must hold at least three elements, which getLink checks before calling. Null
            // elements become empty strings, so the getters never return null.
            final String valueType = values[0];
            type = valueType != null ? valueType : "";
            final String valueTitle = values[1];
            title = valueTitle != null ? valueTitle : "";
            final String valueHref = values[2];
            href = valueHref != null ? valueHref : "";
        }
    }

    public interface MetainfoListener {
        void onSuccess(@NonNull String title, @NonNull String signature);
        void onFailure(@Nullable ErrorResponse error);
    }

    public interface ProfileChangeListener {
        void onProfileChanged(boolean signedIn);
    }

    @Keep
    public interface Callback {
        void onSuccess();
        void onFailure(@Nullable ErrorResponse error);
    }

    public interface ProfileListener {
        void onProfileLoaded(@NonNull NetworkFeed profile);
        void onFailure(@Nullable ErrorResponse error);
    }

    public interface CatalogListener {
        void onCatalogLoaded(@NonNull Catalog catalog);
        void onFailure(@Nullable ErrorResponse error);
    }

    public interface DataListener {
        void onSuccess(@NonNull byte[] data);
        void onFailure(@Nullable ErrorResponse error);
    }

    /**
     * Package-private. Outside code uses create or restore, while code here wraps handles returned
     * by search, profile catalogs, groups and catalog entries.
     */
    Catalog(long nativeHandle) {
        super(nativeHandle);
    }

    @NonNull
    public static Catalog create(@NonNull String url) {
        // An empty URL throws before any native catalog is allocated.
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Catalog URL must not be empty");
        }
        return new Catalog(NativeBridge.createCatalog(url));
    }

    @NonNull
    public static Catalog restore(
        @NonNull String rootCatalogUrl,
        @Nullable String currentUrl
    ) {
        // This two-argument form passes true for topLevel.
        return restore(rootCatalogUrl, currentUrl, true);
    }

    @NonNull
    public static Catalog restore(
        @NonNull String rootCatalogUrl,
        @Nullable String currentUrl,
        boolean topLevel
    ) {
        if (rootCatalogUrl == null || rootCatalogUrl.length() == 0) {
            throw new IllegalArgumentException("Root catalog URL must not be empty");
        }
        // With no current URL there is nothing to restore, so this falls back to a fresh root
        // catalog and ignores topLevel. Example: restore(root, "", false) behaves like
        // create(root).
        if (currentUrl == null || currentUrl.length() == 0) {
            return create(rootCatalogUrl);
        }
        return new Catalog(
            NativeBridge.restoreCatalog(rootCatalogUrl, currentUrl, topLevel)
        );
    }

    @Override
    void release(long nativeHandle) {
        // Frees the handle with releaseCatalog. CatalogGroup and ProfileSubscription each use
        // their own release call instead.
        NativeBridge.releaseCatalog(nativeHandle);
    }

    @Nullable
    public synchronized BookEntry findBookByUrl(@NonNull String url) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Book URL must not be empty");
        }
        final long result = NativeBridge.catalogBookByUrl(getHandle(), url);
        // A zero handle from native code means no book matches the URL. Any other value becomes a
        // new BookEntry.
        return result != 0 ? new BookEntry(result) : null;
    }

    @NonNull
    public synchronized List getEntries() {
        final long[] raw = NativeBridge.catalogEntries(getHandle());
        // Entry.wrapAll turns each handle into the subclass that matches its native type and
        // returns a read-only list. An unsupported type throws, but only after every other handle
        // has been wrapped or released.
        return Entry.wrapAll(raw);
    }

    @NonNull
    public synchronized List getGroups() {
        final long[] raw = NativeBridge.catalogGroups(getHandle());
        // Groups need no type dispatch: every handle becomes a CatalogGroup, and the list is made
        // read-only.
        final ArrayList<CatalogGroup> result = new ArrayList<>(raw.length);
        for (long handle : raw) {
            result.add(new CatalogGroup(handle));
        }
        return Collections.unmodifiableList(result);
    }

    @NonNull
    public synchronized String getIdentifier() {
        return NativeBridge.catalogIdentifier(getHandle());
    }

    public synchronized boolean hasMoreContent() {
        return NativeBridge.catalogHasMoreContent(getHandle());
    }

    public synchronized boolean isContentLoaded() {
        return NativeBridge.catalogIsContentLoaded(getHandle());
    }

    public synchronized boolean isContentObsolete() {
        return NativeBridge.catalogIsContentObsolete(getHandle());
    }

    public synchronized boolean isUrlContentObsolete(
        @NonNull String url,
        long timestamp
    ) {
        if (url == null || url.length() == 0) {
            // A null or empty URL answers false without asking native code, instead of throwing as
            // most methods here do.
            return false;
        }
        return NativeBridge.catalogIsUrlContentObsolete(getHandle(), url, timestamp);
    }

    public synchronized void download(
        @NonNull String url,
        @NonNull RegularFile destination,
        @NonNull NetworkRequests.DownloadCallback listener
    ) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Download URL must not be empty");
        }
        if (destination == null) {
            throw new NullPointerException("destination");
        }
        if (listener == null) {
            throw new NullPointerException("callback");
        }
        // Adapts the public DownloadCallback to the bridge's FileCallback, forwarding success,
        // failure and progress values unchanged.
        NativeBridge.catalogDownloadToFile(getHandle(), url, destination, new NativeBridge.FileCallback() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(@Nullable ErrorResponse error) {
                listener.onFailure(error);
            }

            @Override
            public void onProgress(long downloaded, long total) {
                listener.onProgress(downloaded, total);
            }
        });
    }

    public synchronized void download(
        @NonNull String url,
        @NonNull DataListener listener
    ) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Download URL must not be empty");
        }
        if (listener == null) {
            throw new NullPointerException("callback");
        }
        // Same adaptation for in-memory downloads: the byte array from native code reaches the
        // listener as is.
        NativeBridge.catalogDownload(getHandle(), url, new NativeBridge.DataCallback() {
            @Override
            public void onSuccess(@NonNull byte[] data) {
                listener.onSuccess(data);
            }

            @Override
            public void onFailure(@Nullable ErrorResponse error) {
                listener.onFailure(error);
            }
        });
    }

    public synchronized boolean isSignedIn() {
        return NativeBridge.catalogIsSignedIn(getHandle());
    }

    @NonNull
    public synchronized String[] getAuthenticationIdentity() {
        return NativeBridge.catalogAuthenticationIdentity(getHandle());
    }

    public synchronized void markAllContentObsolete() {
        NativeBridge.catalogMarkAllContentObsolete(getHandle());
    }

    public synchronized void markContentObsolete(@Nullable String url) {
        // A null or empty URL is ignored without an exception.
        if (url == null || url.length() == 0) {
            return;
        }
        NativeBridge.catalogMarkContentObsolete(getHandle(), url);
    }

    public synchronized void request(
        @NonNull String url,
        @NonNull Map<String, String> headers,
        int maxSize,
        @NonNull NetworkRequests.ResponseCallback listener
    ) {
        // This overload passes false for useExternal.
        request(url, headers, maxSize, false, listener);
    }

    public synchronized void request(
        @NonNull String url,
        @NonNull Map<String, String> headers,
        int maxSize,
        boolean useExternal,
        @NonNull NetworkRequests.ResponseCallback listener
    ) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("URL must not be empty");
        }
        // A maxSize of 0 or less is rejected before any work starts. Any positive value is passed
        // through unchanged.
        if (maxSize < 1) {
            throw new IllegalArgumentException("Maximum response size must be positive");
        }
        if (listener == null) {
            throw new NullPointerException("callback");
        }
        // Headers are passed to the native side as a flat key/value array
        final String[] headerArray = new String[2 * headers.size()];
        // Example: a map holding Accept=text/html and X-A=1 becomes [Accept, text/html, X-A, 1].
        // Pair order follows the map's iteration order.
        int i = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerArray[i++] = header.getKey();
            headerArray[i++] = header.getValue();
        }
        NativeBridge.catalogRequest(
            getHandle(),
            url,
            headerArray,
            maxSize,
            useExternal,
            new NativeBridge.ResponseCallback() {
                @Override
                public void onSuccess(
                    int statusCode,
                    @NonNull byte[] contents,
                    @NonNull String[] headerElements
                ) {
                    // Response headers also arrive as a flat key/value array. LinkedHashMap keeps
                    // them in arrival order, and the map is made read-only before it reaches the
                    // listener.
                    final Map<String, String> responseHeaders = new LinkedHashMap<>();
                    int index = 0;
                    // Keys are consumed two at a time and lower-cased with Locale.ROOT, so lookups
                    // ignore case and device locale. A trailing unpaired element is dropped, and a
                    // repeated key keeps its last value. Example: [Set-Cookie, a, set-cookie, b,
                    // X] yields one entry, set-cookie=b.
                    while (index + 1 < headerElements.length) {
                        final String key = headerElements[index++].toLowerCase(Locale.ROOT);
                        responseHeaders.put(key, headerElements[index++]);
                    }
                    listener.onResponse(
                        new NetworkRequests.NetworkResponse(
                            statusCode,
                            contents,
                            Collections.unmodifiableMap(responseHeaders)
                        )
                    );
                }

                @Override
                public void onFailure(@Nullable ErrorResponse error) {
                    listener.onFailure(error);
                }
            }
        );
    }

    public synchronized void requestMetainfo(@NonNull MetainfoListener listener) {
        NativeBridge.catalogRequestMetainfo(getHandle(), new NativeBridge.MetainfoCallback() {
            @Override
            public void onSuccess(@NonNull String title, @NonNull String signature) {
                listener.onSuccess(title, signature);
            }

            @Override
            public void onFailure(@Nullable ErrorResponse error) {
                listener.onFailure(error);
            }
        });
    }

    public synchronized void requestMoreContent(@NonNull Callback callback) {
        // The one-argument form always asks for a reload.
        requestMoreContent(callback, true);
    }

    public synchronized void requestMoreContent(
        @NonNull Callback callback,
        boolean alwaysReload
    ) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        NativeBridge.catalogRequestMoreContent(getHandle(), alwaysReload, callback);
    }

    public synchronized void requestProfile(@NonNull ProfileListener listener) {
        if (listener == null) {
            throw new NullPointerException("callback");
        }
        NativeBridge.catalogRequestProfile(getHandle(), new NativeBridge.ProfileCallback() {
            @Override
            public void onSuccess(
                @NonNull String name,
                int type,
                @NonNull String[] emails
            ) {
                // The raw name, type code and email list are packed into a NetworkFeed before they
                // reach the listener.
                listener.onProfileLoaded(new NetworkFeed(name, type, emails));
            }

            @Override
            public void onFailure(@Nullable ErrorResponse error) {
                listener.onFailure(error);
            }
        });
    }

    public synchronized void requestProfileCatalog(
        @NonNull String relation,
        @NonNull CatalogListener listener
    ) {
        if (relation == null || relation.length() == 0) {
            throw new IllegalArgumentException("Profile relation must not be empty");
        }
        if (listener == null) {
            throw new NullPointerException("callback");
        }
        NativeBridge.catalogRequestProfileCatalog(
            getHandle(),
            relation,
            new NativeBridge.ProfileCatalogCallback() {
                @Override
                public void onSuccess(long catalog) {
                    // The bridge hands back a separate catalog handle, which is wrapped in a new
                    // Catalog.
                    listener.onCatalogLoaded(new Catalog(catalog));
                }

                @Override
                public void onFailure(@Nullable ErrorResponse error) {
                    listener.onFailure(error);
                }
            }
        );
    }

    public synchronized void reset(@NonNull Runnable onSuccess) {
        if (onSuccess == null) {
            throw new NullPointerException("onSuccess");
        }
        NativeBridge.catalogReset(getHandle(), onSuccess);
    }

    @Nullable
    public synchronized Catalog search(@NonNull String pattern) {
        // Whitespace is trimmed before both the emptiness check and the native call. "   "
        // therefore throws, and " cats " searches for "cats". A zero result handle means null.
        if (pattern == null || pattern.trim().length() == 0) {
            throw new IllegalArgumentException("Search pattern must not be empty");
        }
        final long result = NativeBridge.catalogSearch(getHandle(), pattern.trim());
        return result != 0 ? new Catalog(result) : null;
    }

    public synchronized void signIn(@NonNull Callback callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        NativeBridge.catalogSignIn(getHandle(), callback);
    }

    public synchronized void signOut() {
        NativeBridge.catalogSignOut(getHandle());
    }

    @NonNull
    public synchronized List searchPreviewEntries() {
        final long[] raw = NativeBridge.catalogSearchPreviewEntries(getHandle());
        return Entry.wrapAll(raw);
    }

    @Nullable
    public synchronized String getTitle() {
        return NativeBridge.catalogTitle(getHandle());
    }

    @NonNull
    public synchronized ProfileSubscription addProfileChangeListener(
        @NonNull ProfileChangeListener listener
    ) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        // The lambda adapts ProfileChangeListener to the bridge's callback type. The returned
        // subscription's release frees the native listener handle with
        // releaseProfileChangeListener.
        return new ProfileSubscription(
            NativeBridge.catalogAddProfileChangeListener(getHandle(), signedIn -> listener.onProfileChanged(signedIn))
        );
    }

    @Nullable
    public synchronized CatalogLink getLink(@NonNull String relation) {
        if (relation == null || relation.length() == 0) {
            throw new IllegalArgumentException("Link relation must not be empty");
        }
        final String[] result = NativeBridge.catalogLink(getHandle(), relation);
        // A null array, or any length other than three, means the relation has no link.
        return result != null && result.length == 3 ? new CatalogLink(relation, result) : null;
    }

    public synchronized void authenticate(
        @NonNull String url,
        @NonNull Callback callback
    ) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Authentication URL must not be empty");
        }
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        // Both arguments are checked before the bridge call, so an invalid call throws and never
        // reaches native code.
        NativeBridge.catalogAuthenticate(getHandle(), url, callback);
    }
}
