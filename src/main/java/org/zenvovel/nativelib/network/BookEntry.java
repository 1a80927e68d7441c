/*
 * Wraps a native book entry behind a handle and reads each property through a static bridge call
 * keyed by that handle. Every public method is synchronized on the instance, so calls on one
 * BookEntry run one at a time. Most getters return native values unchanged. Borrow info, related
 * links and the saved-books link are rebuilt here from raw native ints or flat string arrays into
 * the nested types. Running an action and updating the entry are handed to the bridge together
 * with the caller's callback.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BookEntry extends Entry {
    /**
     * Immutable title and URL pair. The private constructor means only BookEntry creates these,
     * from native string pairs.
     */
    public static final class Link {
        private Link(@NonNull String url, @NonNull String title) {
            this.url = url;
            this.title = title;
        }

        public final String url;
        public final String title;
    }

    public static final class BorrowInfo {
        private BorrowInfo(
            @NonNull BorrowState state,
            @Nullable String title,
            long until
        ) {
            this.state = state;
            // A missing native title becomes an empty string, so the field matches its non-null
            // annotation.
            this.title = title != null ? title : "";
            this.until = until;
        }

        @NonNull public final BorrowState state;
        @NonNull public final String title;
        public final long until;
    }

    /**
     * Order matters because getBorrowInfo maps native value n to values()[n - 1]: AVAILABLE is 1,
     * UNAVAILABLE 2 and RESERVED 3. Reordering or inserting constants changes that mapping.
     */
    public enum BorrowState {
        AVAILABLE,
        UNAVAILABLE,
        RESERVED
    }

    @Keep
    public interface UpdateCallback {
        void onComplete(@Nullable ErrorResponse error);
    }

    /**
     * Package-private, so instances come only from handles obtained in this package, for example
     * through duplicate or Entry.wrap.
     */
    BookEntry(long nativeHandle) {
        super(nativeHandle);
    }

    @NonNull
    public synchronized BookEntry duplicate() {
        // Asks native code for a second handle and wraps it in a new BookEntry, so the copy has
        // its own handle rather than sharing this one.
        return new BookEntry(NativeBridge.bookEntryDuplicate(getHandle()));
    }

    @Nullable
    public synchronized String getDownloadUrl() {
        return getDownloadUrl(false);
    }

    @Nullable
    public synchronized String getDownloadUrl(boolean useExternal) {
        return NativeBridge.bookEntryDownloadUrl(getHandle(), useExternal);
    }

    @Nullable
    public synchronized String getFormat() {
        return NativeBridge.bookEntryFormat(getHandle());
    }

    @Nullable
    public synchronized String getFullEntryUrl() {
        return NativeBridge.bookEntryFullEntryUrl(getHandle());
    }

    @Nullable
    public synchronized String getAlternateUrl() {
        return NativeBridge.bookEntryAlternateUrl(getHandle());
    }

    @NonNull
    public synchronized String[] getAuthors() {
        return NativeBridge.bookEntryAuthors(getHandle());
    }

    @Nullable
    public synchronized String[] getIdentityUrls() {
        return NativeBridge.bookEntryIdentityUrls(getHandle());
    }

    @Nullable
    public synchronized BorrowInfo getBorrowInfo() {
        // Native state is 1-based; anything outside the enum range means "no borrow info"
        final int state = NativeBridge.bookEntryBorrowState(getHandle());
        // Example: native 2 passes the check and maps to values()[1], UNAVAILABLE. Native 0 or 4
        // returns null without reading the title or expiry.
        if (state < 1 || state > BorrowState.values().length) {
            return null;
        }
        // Title and expiry are read with separate bridge calls after the state, all under this
        // object's lock.
        return new BorrowInfo(
            BorrowState.values()[state - 1],
            NativeBridge.bookEntryBorrowTitle(getHandle()),
            NativeBridge.bookEntryBorrowUntil(getHandle())
        );
    }

    @NonNull
    public synchronized String[] getImprints() {
        return NativeBridge.bookEntryImprints(getHandle());
    }

    @Nullable
    public synchronized String getIsbn() {
        return NativeBridge.bookEntryIsbn(getHandle());
    }

    @Nullable
    public synchronized String getLcpHashedPassphrase() {
        return NativeBridge.bookEntryLcpHashedPassphrase(getHandle());
    }

    @Nullable
    public synchronized String getOldPrice() {
        return NativeBridge.bookEntryOldPrice(getHandle());
    }

    @Nullable
    public synchronized String getPrice() {
        return NativeBridge.bookEntryPrice(getHandle());
    }

    @NonNull
    public synchronized String[] getPublishers() {
        return NativeBridge.bookEntryPublishers(getHandle());
    }

    @NonNull
    public synchronized String getPurchaseHandoffUrl() {
        return NativeBridge.bookEntryPurchaseHandoffUrl(getHandle());
    }

    @NonNull
    public synchronized Link[] getRelatedLinks() {
        // Links come from the native side as a flat array of pairs
        final String[] raw = NativeBridge.bookEntryRelatedLinks(getHandle());
        // Integer division drops an unpaired trailing element. A raw array of 5 strings gives 2
        // links, built from indexes 0-1 and 2-3.
        final Link[] result = new Link[raw.length / 2];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new Link(raw[2 * i], raw[2 * i + 1]);
        }
        return result;
    }

    @Nullable
    public synchronized String getRootCatalogUrl() {
        return NativeBridge.bookEntryRootCatalogUrl(getHandle());
    }

    @Nullable
    public synchronized Link getSavedBooksLink() {
        final String[] raw = NativeBridge.bookEntrySavedBooksLink(getHandle());
        // Any length other than exactly two, including an empty array, means there is no link.
        return raw.length == 2 ? new Link(raw[0], raw[1]) : null;
    }

    @Nullable
    public synchronized String getSimilarCatalogUrl() {
        return NativeBridge.bookEntrySimilarCatalogUrl(getHandle());
    }

    public synchronized long getSourceTimestamp() {
        return NativeBridge.bookEntrySourceTimestamp(getHandle());
    }

    @Nullable
    public synchronized String getSummary() {
        return NativeBridge.bookEntrySummary(getHandle());
    }

    @NonNull
    public synchronized String[] getTags() {
        return NativeBridge.bookEntryTags(getHandle());
    }

    public synchronized boolean hasAction(@NonNull String relation) {
        // Null and empty relations throw here and are never passed to native code.
        if (relation == null || relation.length() == 0) {
            throw new IllegalArgumentException("Action relation must not be empty");
        }
        return NativeBridge.bookEntryHasAction(getHandle(), relation);
    }

    public synchronized boolean hasBuyOffer() {
        return NativeBridge.bookEntryHasBuyOffer(getHandle());
    }

    @Nullable
    public synchronized String getCoverUrl() {
        return NativeBridge.bookEntryCoverUrl(getHandle());
    }

    public synchronized boolean hasGenericAcquisition() {
        return NativeBridge.bookEntryHasGenericAcquisition(getHandle());
    }

    public synchronized boolean hasSupportedGenericAcquisition() {
        return NativeBridge.bookEntryHasSupportedGenericAcquisition(getHandle());
    }

    public synchronized void runAction(
        @NonNull String relation,
        @NonNull Catalog.Callback callback
    ) {
        // Both arguments are checked before the bridge call, so a bad call throws without starting
        // any native work.
        if (relation == null || relation.length() == 0) {
            throw new IllegalArgumentException("Action relation must not be empty");
        }
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        NativeBridge.bookEntryRunAction(getHandle(), relation, callback);
    }

    public synchronized void update(@NonNull Runnable onComplete) {
        if (onComplete == null) {
            throw new NullPointerException("onComplete");
        }
        // Adapts the Runnable into an UpdateCallback that ignores the error. Callers of this
        // overload therefore cannot tell success from failure.
        update(error -> onComplete.run());
    }

    public synchronized void update(@NonNull UpdateCallback callback) {
        if (callback == null) {
            throw new NullPointerException("onComplete");
        }
        // The Runnable overload also ends here, and this callback object is what the bridge
        // receives.
        NativeBridge.bookEntryUpdate(getHandle(), callback);
    }

    @Nullable
    public synchronized String getDescription() {
        return NativeBridge.bookEntryDescription(getHandle());
    }

    @Nullable
    public synchronized String getDownloadMime() {
        return getDownloadMime(false);
    }

    @Nullable
    public synchronized String getDownloadMime(boolean useExternal) {
        return NativeBridge.bookEntryDownloadMime(getHandle(), useExternal);
    }

    @Nullable
    public synchronized String getDownloadOriginUrl() {
        return getDownloadOriginUrl(false);
    }

    @Nullable
    public synchronized String getDownloadOriginUrl(boolean useExternal) {
        return NativeBridge.bookEntryDownloadOriginUrl(getHandle(), useExternal);
    }
}
