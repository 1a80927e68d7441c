/*
 * Represents a document reached through the Android Storage Access Framework, answering file
 * questions with ContentResolver queries against DocumentsContract columns. Instances are created
 * only through obtain, which keeps them in a shared LRU cache keyed by URI, so child lookup,
 * listing and creation hand back the same object for a URI while it stays cached. Each instance
 * caches its name, directory flag, existence and modification time; existence and modification
 * time expire after 500 ms. directoryEntries fills all four for every child from one query, and
 * provider failures are mostly turned into null, false, 0 or an empty list.
 */
package org.zenvovel.filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import base.BaseKey;
import androidx.collection.LruCache;
import java.util.Objects;
import org.zenvovel.book.ObjectPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DocumentFile extends RegularFile {
	/**
	 * Pairs a child found by findChild with whether its flags allow creating documents inside it;
	 * equality compares both values.
	 */
	private static final class ChildEntry extends BaseKey {
		private final DocumentFile file;
		private final boolean directory;

		private ChildEntry(DocumentFile file, boolean directory) {
			this.file = file;
			this.directory = directory;
		}

		static DocumentFile fileOf(ChildEntry entry) {
			return entry.file;
		}

		static boolean isDirectoryFlag(ChildEntry entry) {
			return entry.directory;
		}

		private final boolean matches(Object o) {
			return o instanceof ChildEntry
				&& directory == ((ChildEntry) o).directory
				&& Objects.equals(file, ((ChildEntry) o).file);
		}

		private final Object[] values() {
			return new Object[] {file, directory};
		}

		@Override
		public final boolean equals(Object o) {
			return matches(o);
		}

		@Override
		public final int hashCode() {
			return Hashing.hash(directory, file);
		}

		@Override
		public final String toString() {
			return ObjectPrinter.format(values(), ChildEntry.class, "a;b");
		}
	}

    /**
     * Holds at most 200 instances, keyed by the URI given to obtain rather than the converted
     * document URI; every access locks on the cache object itself because lookup and insert are
     * done in separate locked steps.
     */
    private static LruCache<Uri, DocumentFile> cache = new LruCache<>(200);

    private String shortName;
    /**
     * Time of the last existence check in System.currentTimeMillis milliseconds; existsCache is
     * trusted only within 500 ms of it.
     */
    private long existsCheckedAt;
    /**
     * Null means unknown; once set from FLAG_DIR_SUPPORTS_CREATE it is kept until clearCache.
     */
    private Boolean directoryFlag;
    private Boolean existsCache;
    /**
     * lastModifiedCache follows the same 500 ms rule, timed by lastModifiedCheckedAt.
     */
    private Long lastModifiedCache;
    private long lastModifiedCheckedAt;

    private DocumentFile(Context context, Uri uri, String shortName) {
        // The stored URI is normalized to a document URI, so a tree URI ends up pointing at the
        // tree's root document.
        super(context, toDocumentUri(context, uri));
        this.shortName = shortName;
        init();
    }

    static DocumentFile of(Context applicationContext, Uri uri) {
        return obtain(applicationContext, uri, null);
    }

    /**
     * Returns the cached instance if present, replacing its short name only when a non-null one is
     * supplied; otherwise builds a new instance outside the lock and stores it. A null URI yields
     * null.
     */
    private static DocumentFile obtain(Context applicationContext, Uri uri, String shortName) {
        if (uri == null) {
            return null;
        }

        synchronized (cache) {
            DocumentFile cached = cache.get(uri);
            if (cached!=null) {
                if (shortName!=null) {
                    cached.shortName = shortName;
                }
                return cached;
            }
        }

        DocumentFile file = new DocumentFile(applicationContext, uri, shortName);
        synchronized (cache) {
            cache.put(uri, file);
        }
        return file;
    }

    static DocumentFile child(DocumentFile parent, String name) {
        try {
            // The child's document ID is the parent's ID, a slash and the name, e.g.
            // "primary:Books" and "a.epub" give "primary:Books/a.epub"; the resulting URI is not
            // checked for existence, and any exception returns null.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent.uri, DocumentsContract.getDocumentId(parent.uri) + "/" + name);
            return of(parent.applicationContext, uri);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Uri toDocumentUri(Context applicationContext, Uri uri) {
        // Document URIs pass through unchanged; a tree URI becomes the document URI of its root,
        // and anything that cannot be converted is kept as given.
        if (DocumentsContract.isDocumentUri(applicationContext, uri)) {
            return uri;
        } else {
            try {
                return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            } catch (Exception ignored) {
                return uri;
            }
        }
    }

    private static String displayNameOf(Cursor cursor) {
        try {
            // Returns null when the column is missing, the value is null or empty, or reading
            // fails, so callers can fall back to another name.
            String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            if (name!=null && !name.isEmpty()) {
                return name;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Timestamps are left as they are; with the values null, the next exists and lastModified
     * calls query the provider again.
     */
    private void clearCache() {
        this.shortName = null;
        this.directoryFlag = null;
        this.existsCache = null;
        this.lastModifiedCache = null;
    }

    private ChildEntry findChild(String name) {
        try {
            // Scans every child of this document and compares display names exactly; no match or
            // any failure, including a URI that cannot list children, returns null.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try (Cursor cursor = applicationContext.getContentResolver().query(
                    childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_FLAGS,
                    },
                    null, null, null)) {

                // look for a child with the given display name
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(1))) {
                        // Directory status comes from FLAG_DIR_SUPPORTS_CREATE, not from the MIME
                        // type.
                        boolean directory = (cursor.getInt(2) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
                        String childDocId = cursor.getString(0);
                        Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, childDocId);
                        // The child goes through the shared cache, so an instance already known
                        // for that URI is reused.
                        return new ChildEntry(of(applicationContext, childUri), directory);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public DocumentFile resolveChild(String name) {
        try {
            // Creates a new empty document; the provider may change the requested name, so only
            // the returned URI identifies the result.
            Uri resultUri = DocumentsContract.createDocument(applicationContext.getContentResolver(), uri, "application/octet-stream", name);
            if (resultUri == null) {
                return null;
            }

            if ("content".equals(resultUri.getScheme())) {
                return of(applicationContext, resultUri);
            }

            // otherwise look the new document up by the last segment of the returned URI
            String actualName = resultUri.getLastPathSegment();
            if (actualName != null) {
                ChildEntry entry = findChild(actualName);
                // Only a non-directory match is accepted, since a file was requested.
                if (entry != null && !ChildEntry.isDirectoryFlag(entry)) {
                    return ChildEntry.fileOf(entry);
                }
            }
        } catch (Throwable e) {
        }

        return null;
    }

    @Override
    public DocumentFile resolveFolder(String name) {
        // Folders are only found or created under a tree URI; a null name or a plain document URI
        // yields null.
        if (name == null || !DocumentsContract.isTreeUri(uri)) {
            return null;
        }

        // Tries, in order, the guessed child URI, a scan by display name, and only then creation,
        // so an existing folder is returned rather than duplicated.
        DocumentFile child = child(this, name);
        if (child != null && child.exists() && child.isDirectory()) {
            return child;
        }

        ChildEntry childEntry = findChild(name);
        if (childEntry != null && ChildEntry.isDirectoryFlag(childEntry)) {
            return ChildEntry.fileOf(childEntry);
        }

        try {
            Uri resultUri = DocumentsContract.createDocument(
                    applicationContext.getContentResolver(),
                    uri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    name);

            if (resultUri == null) {
                return null;
            }

            if ("content".equals(resultUri.getScheme())) {
                DocumentFile file = of(applicationContext, resultUri);
                // The created document is accepted only if fresh queries show that it exists and
                // is a directory.
                if (file.exists() && file.isDirectory()) {
                    return file;
                }
            }

            // Otherwise the new folder is looked up by the requested name, and then by the
            // returned URI's last segment if that differs.
            ChildEntry createdEntry = findChild(name);
            if (createdEntry != null && ChildEntry.isDirectoryFlag(createdEntry)) {
                return ChildEntry.fileOf(createdEntry);
            }

            String actualName = resultUri.getLastPathSegment();
            if (actualName != null && !actualName.equals(name)) {
                ChildEntry actualEntry = findChild(actualName);
                return actualEntry != null && ChildEntry.isDirectoryFlag(actualEntry)
                        ? ChildEntry.fileOf(actualEntry)
                        : null;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    @Override
    public UriFile getParent() {
        // No parent is given here; containingFolder derives one from the document ID instead.
        return null;
    }

    @Override
    public String getShortName() {
        // A name supplied by a directory listing or an earlier query is reused without a provider
        // call.
        if (shortName != null) {
            return shortName;
        }

        try (Cursor cursor = applicationContext.getContentResolver().query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String name = displayNameOf(cursor);
                    if (name != null) {
                        // Only a name read from the provider is cached; the fallbacks below are
                        // recomputed on every call.
                        shortName = name;
                        return name;
                    }
                }
            }
        } catch (Throwable ignored) { }
        String path = uri.getLastPathSegment();
        if (path != null) {
            // The last segment of a document URI is its decoded document ID, so only the text
            // after the last slash is kept, e.g. "primary:Books/a.epub" gives "a.epub".
            return path.substring(path.lastIndexOf("/") + 1);
        }
        return "Unnamed";
    }

    @Override
    public String getDisplayName() {
        try {
            // Builds a readable path from the decoded document ID and appends the short name after
            // a colon when the ID does not already end with it, e.g. ID "1234" and name "a.epub"
            // give "1234:a.epub". Without a document ID, the decoded URI path is used, and "???"
            // is used if that also fails.
            String path = Uri.decode(DocumentsContract.getDocumentId(uri));
            if (path.endsWith(getShortName())) {
                return path;
            }
            return path + ":" + getShortName();
        } catch (Exception e) {
            try {
                return Uri.decode(uri.getPath());
            } catch (Exception e1) {
                return "???";
            }
        }
    }

    @Override
    public boolean isReadable() {
        // Readability is not checked separately; any document that exists counts as readable.
        return exists();
    }

    @Override
    public boolean isDirectory() {
        // Only a successful query stores an answer, so a failure returns false and is retried on
        // the next call.
        if (this.directoryFlag != null) {
            return this.directoryFlag.booleanValue();
        }

        try (Cursor cursor = applicationContext.getContentResolver().query(
                uri,
                new String[] { DocumentsContract.Document.COLUMN_FLAGS },
                null, null, null
        )) {
            // If the cursor has no row, getInt throws and the method returns false.
            cursor.moveToFirst();
            this.directoryFlag = (cursor.getInt(0)
                    & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
            return this.directoryFlag.booleanValue();
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    protected List<org.zenvovel.filesystem.RegularFile> directoryEntries() {
        // Only tree URIs can list children; any failure further down gives an empty list and drops
        // the entries already read.
        if (!DocumentsContract.isTreeUri(uri)) {
            return Collections.emptyList();
        }
        Uri childrenUri;
        try {
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        } catch (Exception ignored) {
            return Collections.emptyList();
        }

        try (Cursor cursor = applicationContext.getContentResolver().query(childrenUri, new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_FLAGS,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                }, null, null, null)) {

            List<org.zenvovel.filesystem.RegularFile> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                String childDocId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, childDocId);
                // Each child comes from the shared cache with its display name, and the same row
                // fills its directory flag, existence and modification time, stamped now, so
                // exists and lastModified need no query for the next 500 ms.
                DocumentFile file = obtain(applicationContext, childUri, displayNameOf(cursor));
                file.directoryFlag = (cursor.getInt(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS))
                        & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
                file.existsCache = Boolean.TRUE;
                file.lastModifiedCache = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                file.lastModifiedCheckedAt = file.existsCheckedAt = System.currentTimeMillis();
                result.add(file);
            }
            return result;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    @Override
    public org.zenvovel.filesystem.RegularFile resolveAbsolute(String name) {
        try {
            // On success, this instance's cached values are cleared and the instance for the new
            // URI is returned, or null if the provider returns no URI; on an exception this
            // instance is returned unchanged.
            Uri renamedUri = DocumentsContract.renameDocument(applicationContext.getContentResolver(), uri, name);
            clearCache();
            return of(applicationContext, renamedUri);
        } catch (Throwable e) {
            return this;
        }
    }

    @Override
    public String getEntryPath() {
        // This is the URI's path, not a filesystem path.
        return uri.getPath();
    }

    @Override
    public long lastModified() {
        // A value read less than 500 ms ago is reused, e.g. one read at t=1000 serves calls up to
        // t=1499, and a call at t=1500 queries again.
        if (lastModifiedCache != null && lastModifiedCheckedAt > System.currentTimeMillis() - 500) {
            return lastModifiedCache;
        }

        try (Cursor cursor = applicationContext.getContentResolver().query(
                uri,
                new String[] { DocumentsContract.Document.COLUMN_LAST_MODIFIED },
                null, null, null
        )) {
            cursor.moveToFirst();
            lastModifiedCache = cursor.getLong(0);
            lastModifiedCheckedAt = System.currentTimeMillis();
            return lastModifiedCache;
        } catch (Exception ignored) {
            // A failed query returns 0 and leaves the cached value untouched.
            return 0;
        }
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return applicationContext.getContentResolver().openInputStream(uri);
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
        // ContentResolver opens the stream in its default write mode, "w".
        return applicationContext.getContentResolver().openOutputStream(uri);
    }

    @Override
    public boolean delete() {
        // A tree URI that has at least one child is treated as a non-empty folder and is not
        // deleted; if the child query fails, deletion goes ahead.
        if (DocumentsContract.isTreeUri(uri)) {
            try {
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
                try (Cursor cursor = applicationContext.getContentResolver().query(childrenUri, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        }, null, null, null)) {
                    if (cursor.moveToNext()) {
                        return false;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            // Cached values are dropped before deleting, but the instance stays in the shared
            // cache.
            clearCache();
            return DocumentsContract.deleteDocument(applicationContext.getContentResolver(), uri);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public long size() {
        // Ask the provider for the size column first
        try {
            try (Cursor cursor = applicationContext.getContentResolver().query(
                    uri,
                    new String[] { OpenableColumns.SIZE },
                    null, null, null
            )) {
                // A missing row or a null size falls through to measuring through an open
                // descriptor.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ignored) {
        }

        // Otherwise measure the file through its descriptor
        try (ParcelFileDescriptor descriptor = openDescriptor();
             FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
             FileChannel channel = stream.getChannel()) {
            return channel.size();
        } catch (Exception ignored) {
        }

        // If both approaches fail the result is 0, the same as for an empty file.
        return 0;
    }

    @Override
    public boolean exists() {
        // Both positive and negative answers are reused for 500 ms.
        if (existsCache != null && existsCheckedAt > System.currentTimeMillis() - 500) {
            return existsCache;
        }

        try (Cursor cursor = applicationContext.getContentResolver().query(
                uri,
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                null, null, null)) {

            // A null cursor or an empty result does not count as absence; opening the document for
            // reading decides instead.
            if (cursor != null && cursor.moveToFirst()) {
                existsCache = Boolean.TRUE;
                existsCheckedAt = System.currentTimeMillis();
                return true;
            }
        } catch (Exception ignored) { }

        try (ParcelFileDescriptor descriptor = openDescriptor()) {
            existsCache = descriptor != null;
        } catch (Exception ignored) {
            // openDescriptor throws when the document cannot be opened, and that is recorded as
            // not existing.
            existsCache = Boolean.FALSE;
        }

        existsCheckedAt = System.currentTimeMillis();
        return existsCache;
    }

    @Override
    public ParcelFileDescriptor openDescriptor() {
        try {
            try {
                // A plain read descriptor is tried first; if it cannot be opened, a typed asset
                // descriptor for any MIME type is used instead.
                return applicationContext.getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception ignored) {
                try {
                    return applicationContext.getContentResolver().openTypedAssetFileDescriptor(uri, "*/*", null).getParcelFileDescriptor();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Non-I/O failures, including a null asset descriptor, are wrapped in an
                    // IOException that names the URI.
                    var im = new IOException("Cannot open " + uri, e);
                    throw im;
                }
            }
        } catch (Throwable e) {
            // Checked exceptions escape unchecked, since the method declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public UriFile containingFolder() {
        try {
            // The parent's ID is the document ID cut at its last slash, e.g.
            // "primary:Books/a.epub" gives "primary:Books"; an ID with no slash after its first
            // character returns null.
            String documentId = DocumentsContract.getDocumentId(uri);
            int index = documentId.lastIndexOf("/");
            if (index > 0) {
                // A plain document URI gets a tree rooted at the parent's ID.
                Uri treeUri = DocumentsContract.isTreeUri(uri)
                        ? uri
                        : DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), documentId.substring(0, index));
                // For a tree URI the existing tree is kept, so the parent is addressed inside that
                // same tree.
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        documentId.substring(0, index));
                if (parent != null) {
                    return of(applicationContext, parent);
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is required; the
        // RuntimeException return type lets callers write throw, which ends the method for flow
        // analysis.
        throw (T) thrown;
    }
}
