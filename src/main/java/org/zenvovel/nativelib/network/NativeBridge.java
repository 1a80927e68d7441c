/*
 * Declares the JNI boundary between Java and the native catalog and network layer. Java holds only
 * opaque long references, obtained from native calls such as createCatalog, restoreCatalog,
 * catalogEntries or groupEntries, and passes them back into static native accessors for entry,
 * group, catalog and book data. Asynchronous operations report back through the nested callback
 * interfaces, most of which pair a success method with an onFailure that receives an
 * ErrorResponse. The class is package-private and holds only static members and nested interfaces,
 * so only code in this package can call it.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.Keep;

import org.zenvovel.filesystem.RegularFile;

abstract class NativeBridge {
    @Keep
    interface ResponseCallback {
        /**
         * The body arrives as raw bytes and the headers as a flat string array; a failure instead
         * carries an ErrorResponse.
         */
        void onSuccess(int statusCode, byte[] body, String[] sHeaders);
        void onFailure(ErrorResponse err);
    }

    @Keep
    interface MetainfoCallback {
        void onSuccess(String title, String author);
        void onFailure(ErrorResponse err);
    }

    @Keep
    interface ProfileCallback {
        void onSuccess(String profileName, int size, String[] entryTitles);
        void onFailure(ErrorResponse err);
    }

    @Keep
    interface ProfileCatalogCallback {
        void onSuccess(long result);
        void onFailure(ErrorResponse err);
    }

    /**
     * Unlike the other callbacks this one has no failure method and reports only a boolean state.
     */
    @Keep
    interface ProfileChangeCallback {
        void onProfileChanged(boolean active);
    }

    @Keep
    interface DataCallback {
        void onSuccess(byte[] value);
        void onFailure(ErrorResponse err);
    }

    @Keep
    interface FileCallback {
        void onSuccess();
        void onFailure(ErrorResponse err);
        /**
         * Besides the final success or failure, a file transfer reports progress as loaded and
         * total counts.
         */
        void onProgress(long loaded, long total);
    }

    /**
     * Entry accessors take the long reference of a single entry and return one property each.
     */
    static native int entryType(long ref);
    static native String entryTitle(long ref);
    static native void releaseEntry(long ref);

    /**
     * groupEntries returns an array of long references, the same handle form that the entry
     * accessors accept.
     */
    static native long[] groupEntries(long ref);
    static native boolean groupHasMoreContent(long ref);
    static native long groupFullCatalog(long ref);
    static native String groupTitle(long ref);
    static native void releaseGroup(long ref);

    static native boolean catalogIsContentLoaded(long ref);
    static native boolean catalogIsContentObsolete(long ref);
    /**
     * Unlike catalogIsContentObsolete, this check takes a specific URL and a timestamp in addition
     * to the catalog reference.
     */
    static native boolean catalogIsUrlContentObsolete(long ref, String url, long timestampMs);
    /**
     * The downloaded data is written into the given RegularFile; the Limited variant also takes a
     * size limit.
     */
    static native void networkDownload(String url, RegularFile filePlaceholder, FileCallback callback);
    static native void networkDownloadLimited(String url, RegularFile filePlaceholder, long sizeLimit, FileCallback callback);
    /**
     * The catalog variants route the download through a catalog reference, either into a file or,
     * for catalogDownload, as a byte array passed to DataCallback.
     */
    static native void catalogDownloadToFile(long ref, String url, RegularFile filePlaceholder, FileCallback callback);
    static native void catalogDownload(long ref, String url, DataCallback callback);
    static native long catalogEntryCatalog(long ref);
    static native boolean catalogHasMoreContent(long ref);
    static native boolean catalogIsSignedIn(long ref);
    static native String[] catalogAuthenticationIdentity(long ref);
    static native void catalogMarkAllContentObsolete(long ref);
    static native void catalogMarkContentObsolete(long ref, String url);
    /**
     * Entries, groups and search preview entries all come back as arrays of long references.
     */
    static native long[] catalogEntries(long ref);
    static native long[] catalogGroups(long ref);
    static native long[] catalogSearchPreviewEntries(long ref);
    static native String catalogTitle(long ref);
    static native String catalogEntrySummary(long ref);
    static native String catalogEntryIconUrl(long ref);
    static native String webLinkEntryIconUrl(long ref);
    static native String webLinkEntryUrl(long ref);
    /**
     * catalogSearch returns a long, the same form as a catalog reference.
     */
    static native long catalogSearch(long ref, String str);
    static native String[] catalogLink(long ref, String str);
    static native void catalogReset(long ref, Runnable onSuccess);
    static native String catalogIdentifier(long ref);
    static native void catalogSignIn(long ref, Catalog.Callback callback);
    static native void catalogSignOut(long ref);
    static native void catalogAuthenticate(long ref, String str, Catalog.Callback callback);
    static native void catalogRequestProfile(long ref, ProfileCallback callback);
    static native void catalogRequestProfileCatalog(long ref, String str, ProfileCatalogCallback callback);
    static native void catalogRequestMoreContent(long ref, boolean bl, Catalog.Callback callback);
    static native void catalogRequestMetainfo(long ref, MetainfoCallback callback);
    /**
     * Returns a long handle for the registered listener; releaseProfileChangeListener takes a long
     * reference of the same form.
     */
    static native long catalogAddProfileChangeListener(long ref, ProfileChangeCallback callback);
    /**
     * Takes the same arguments as networkRequest except for the leading catalog reference.
     */
    static native void catalogRequest(long ref, String url, String[] postBody, int sizeLimit, boolean replaceSession, ResponseCallback callback);
    static native long catalogBookByUrl(long ref, String str);
    static native void releaseCatalog(long ref);
    static native void networkRequest(String url, String[] postBody, int sizeLimit, boolean replaceSession, ResponseCallback callback);
    /**
     * Both factories return the long catalog reference that the catalog* methods take and that
     * releaseCatalog accepts.
     */
    static native long createCatalog(String url);
    static native long restoreCatalog(String root, String url, boolean enableHttp);

    /**
     * The boolean parameter selects between two forms of the download URL; it is passed straight
     * to native code.
     */
    static native String bookEntryDownloadUrl(long ref, boolean bl);
    static native String bookEntryDownloadOriginUrl(long ref, boolean bl);
    static native String bookEntryFullEntryUrl(long ref);
    static native String bookEntryAlternateUrl(long ref);
    static native String[] bookEntryTags(long ref);
    static native String bookEntryDescription(long ref);
    static native String[] bookEntryAuthors(long ref);
    static native String[] bookEntryPublishers(long ref);
    static native String[] bookEntryIdentityUrls(long ref);
    static native String[] bookEntryImprints(long ref);
    static native String bookEntryIsbn(long ref);
    static native String bookEntrySummary(long ref);
    static native String bookEntryFormat(long ref);
    static native String bookEntryLcpHashedPassphrase(long ref);
    static native String bookEntryDownloadMime(long ref, boolean includeSupportedMimes);
    static native String bookEntryPrice(long ref);
    static native String bookEntryOldPrice(long ref);
    static native String bookEntryCoverUrl(long ref);
    static native String bookEntrySimilarCatalogUrl(long ref);
    static native boolean bookEntryHasBuyOffer(long ref);
    static native boolean bookEntryHasGenericAcquisition(long ref);
    static native boolean bookEntryHasSupportedGenericAcquisition(long ref);
    static native String[] bookEntryRelatedLinks(long ref);
    static native String bookEntryRootCatalogUrl(long ref);
    static native String[] bookEntrySavedBooksLink(long ref);
    static native String bookEntryPurchaseHandoffUrl(long ref);
    static native long bookEntrySourceTimestamp(long ref);
    static native boolean bookEntryHasAction(long ref, String str);
    /**
     * bookEntryRunAction takes an action name as a string, the same parameter that
     * bookEntryHasAction checks.
     */
    static native void bookEntryRunAction(long ref, String str, Catalog.Callback callback);
    static native int bookEntryBorrowState(long ref);
    static native String bookEntryBorrowTitle(long ref);
    static native long bookEntryBorrowUntil(long ref);
    static native void bookEntryUpdate(long ref, BookEntry.UpdateCallback callback);
    /**
     * Returns a new long reference rather than modifying the one passed in.
     */
    static native long bookEntryDuplicate(long ref);

    static native void releaseProfileChangeListener(long ref);
}
