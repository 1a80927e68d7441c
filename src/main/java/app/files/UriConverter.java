package app.files;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.StringListSetting;
import settings.StringSetting;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class UriConverter {

    /**
     * Flag stored under "databaseMigrated" in the "Files" section, false by default.
     */
    public static BooleanSetting getDatabaseMigrated(Context context) {
        return ContentConfigStore.getInstance(context)
                .newBooleanSetting("Files", "databaseMigrated", false);
    }

    // Converts a file: URI (or an archive entry inside one) into a document URI
    // under one of the granted folder trees, if possible
    public static Uri toDocumentUri(Context context, Uri uri){
        if (uri == null) {
            return null;
        }

        // A file URI is first turned into a single-document content URI, which is then
        // re-expressed under the first granted tree that strictly contains it.
        if ("file".equals(uri.getScheme())) {
            final Uri contentUri = toContentUri(context, uri.getPath());
            if (contentUri == null) {
                return null;
            }

            // Book folders are tried before the downloads folder, so a file inside both gets a
            // book-folder tree URI; a root that throws while building is skipped.
            for (Uri rootUri : (List<Uri>) BookFolders.getInstance(context).getBooksUris()) {
                if (UriHelper.isInside(contentUri, rootUri, true)) {
                    try {
                        return DocumentsContract.buildDocumentUriUsingTree(rootUri,
                                DocumentsContract.getDocumentId(contentUri));
                    } catch (Exception ex) {

                    }
                }
            }

            final Uri downloadsUri = BookFolders.getInstance(context).getDownloadsFolderUri();
            if (downloadsUri != null && UriHelper.isInside(contentUri, downloadsUri, true)) {
                try {
                    return DocumentsContract.buildDocumentUriUsingTree(downloadsUri,
                            DocumentsContract.getDocumentId(contentUri));
                } catch (Exception ex) {

                }
            }
        } else {
            // Any other scheme is treated as an archive entry whose authority encodes the
            // archive's URI. The archive is converted recursively, and the result, encoded again,
            // replaces the authority while the entry path is kept. Non-archive schemes get null
            // from getArchiveUri and so end as null.
            final Uri archiveDocumentUri = toDocumentUri(context,
                    UriHelper.getArchiveUri(uri));
            if (archiveDocumentUri == null) {
                return null;
            }

            try {
                return uri.buildUpon().authority(Uri.encode(archiveDocumentUri.toString())).build();
            } catch (Exception ex) {

            }
        }

        return null;
    }

    public static Uri toContentUri(Context context, String path) {
        if (path == null) {
            return null;
        }

        Uri uri = null;

        // With the content scheme on, a path under primary storage becomes a "primary:" document
        // id, and any other /storage/<volume>/ path uses the volume name as the id prefix. For
        // example, "/storage/1234-ABCD/Books/a.epub" splits into "", "storage", "1234-ABCD",
        // "Books" and "a.epub", which gives "1234-ABCD:" plus the encoded "Books%2Fa.epub".
        if (SchemeSupport.isContentSchemeEnabled(context)) {
            uri = resolveStorageUri(path, Environment.getExternalStorageDirectory(),
                    "content://com.android.externalstorage.documents/document/primary:");

            if (uri == null && path.startsWith("/storage/")) {
                final String[] parts = path.split("/");
                if (parts.length > 3 && parts[2].length() > 0) {
                    final String sdcard = parts[2];
                    uri = buildStorageUri(path, "/storage/" + sdcard + "/",
                            "content://com.android.externalstorage.documents/document/"
                                    + sdcard + ":");
                }
            }
        } else {
            // With the content scheme off, any non-null path yields a file: URI, never null.
            uri = Uri.fromFile(new File(path));
        }

        return uri;
    }

    public static Uri getDownloadsDirectoryUri(Context context) {
        final StringSetting setting = ContentConfigStore.getInstance(context)
                .newStringSetting("Files", "DownloadsDirectory", "");
        final String path = setting.getString();
        Uri result = null;
        // Reads a separate "DownloadsDirectory" string. If it is empty or cannot be converted, the
        // "Books" folder on primary storage is used, as a document URI or a file: URI depending on
        // the scheme.
        if (!"".equals(path)) {
            result = UriConverter.toContentUri(context, path);
        }

        if (result == null) {
            if (SchemeSupport.isContentSchemeEnabled(context)) {
                try {
                    final String candidate =
                            "content://com.android.externalstorage.documents/document/primary:Books";
                    result = Uri.parse(candidate);
                } catch (Exception ex) {

                }
            } else {
                result = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Books"));
            }
        }

        return result;
    }

    /**
     * Only external-storage document and tree URIs are rewritten; every other URI, and any URI
     * that fails below, is returned unchanged.
     */
    public static Uri canonicalizeUri(Context context, Uri uri) {
        if (uri == null ||
                !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return uri;
        }

        try {
            String docId = DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getDocumentId(uri)
                    : DocumentsContract.getTreeDocumentId(uri);
            // Document ids look like "volume:relative/path"; the limit of 2 keeps any later colons
            // in the relative part.
            final String[] parts = docId.split(":", 2);
            if (parts.length != 2) {
                return uri;
            }

            File storageRoot = null;
            if ("primary".equals(parts[0])) {
                storageRoot = Environment.getExternalStorageDirectory();
            }
            // Non-primary volumes are matched by UUID, ignoring case, through
            // StorageVolume.getDirectory, which exists only from API 30.
            if (storageRoot == null && Build.VERSION.SDK_INT >= 30) {
                final StorageManager sMgr = context.getSystemService(StorageManager.class);
                for (StorageVolume vol : sMgr.getStorageVolumes()) {
                    if (parts[0].equalsIgnoreCase(vol.getUuid())) {
                        storageRoot = vol.getDirectory();
                    }
                }
            }
            if (storageRoot == null) {
                return uri;
            }

            final File rootPath = storageRoot.getCanonicalFile();
            final File file = new File(rootPath, parts[1]).getCanonicalFile();
            if (file.equals(rootPath)
                    || file.getPath().startsWith(rootPath.getPath() + "/")) {
                return Uri.fromFile(file);
            }
        } catch (Exception ex) {

        }

        return uri;
    }

    /**
     * Tries the root's path and then its absolute path as the prefix, since the two strings can
     * differ; the first match wins.
     */
    private static Uri resolveStorageUri(String path, File storageRoot, String base) {
        Uri result = buildStorageUri(path, storageRoot.getPath() + "/", base);
        if (result != null) {
            return result;
        }

        return buildStorageUri(path, storageRoot.getAbsolutePath() + "/", base);
    }

    /**
     * Returns null unless the path starts with the prefix and leaves a non-empty remainder; the
     * remainder is fully encoded, slashes included.
     */
    private static Uri buildStorageUri(String path, String prefix, String base) {
        if (path.startsWith(prefix)) {
            final String filePath = path.substring(prefix.length());
            if (filePath.length() > 0) {
                try {
                    return Uri.parse(base + Uri.encode(filePath));
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Runs only with the content scheme off, rewriting the stored book folders, font folders and
     * downloads folder into file: URIs where canonicalizeUri can. A setting is written only if its
     * value changed, and the result tells whether any write happened.
     */
    public static boolean migratePaths(Context context) {
        if (SchemeSupport.isContentSchemeEnabled(context)) {
            // Stored URIs are only converted when the content scheme is off.
            return false;
        }

        boolean modified = false;
        final BookFolders folders = BookFolders.getInstance(context);
        final StringListSetting[] listSettings = new StringListSetting[] {
                folders.getBooksPathSetting(),
                folders.getFontsPathSetting(),
        };

        for (StringListSetting setting : listSettings) {
            final List<String> newValues = new ArrayList<>();
            for (String s : (List<String>) setting.getList()) {
                final Uri update = UriConverter.canonicalizeUri(context, Uri.parse(s));
                newValues.add(update.toString());
            }
            if (!newValues.equals(setting.getList())) {
                setting.setList(newValues);
                modified = true;
            }
        }

        final StringSetting setting = folders.getDownloadsFolderSetting();
        if (!setting.getString().isEmpty()) {
            final String update = UriConverter.canonicalizeUri(
                    context, Uri.parse(setting.getString())).toString();
            if (!update.equals(setting.getString())) {
                setting.setString(update);
                modified = true;
            }
        }

        return modified;
    }
}
