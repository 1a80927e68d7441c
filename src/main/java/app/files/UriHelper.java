/*
 * URI helpers for containment tests and for archive-entry URIs, whose authority holds the encoded
 * URI of the archive they sit in. isInside compares document ids for content URIs and paths for
 * file and asset URIs, unwrapping archive entries through getArchiveUri.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

import org.zenvovel.filesystem.UriFile;

public abstract class UriHelper {

    /**
     * Обертка над UriFile.createFileByUri с обработкой ошибок
     */
    public static String getDisplayName2(Context context, Uri uri) {
        // Any exception while creating the file or reading its name gives null.
        try {
            UriFile file = UriFile.createFileByUri(context, uri);
            return file.getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    // Определяет, лежит ли один URI внутри иерархии другого.
    public static boolean isInside(Uri uri, Uri root, boolean strict) {
        // With strict set, a URI is not inside itself.
        if (uri.equals(root)) {
            return !strict;
        }

        final String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        } else if ("zip-entry".equals(scheme) || "tar-entry".equals(scheme)) {
            // An archive entry is inside a root when its archive is inside that root or is the
            // root itself, hence the non-strict recursive call.
            Uri archiveUri = getArchiveUri(uri);
            return archiveUri != null && isInside(archiveUri, root, false);
        } else if (!scheme.equals(root.getScheme())) {
            return false;
        }

        switch (scheme) {
            case "content": {
                // Each side uses its document id, or its tree id when it is a bare tree URI; a
                // failure on either side means not inside.
                String path = null, rootPath = null;
                try {
                    path = DocumentsContract.getDocumentId(uri);
                } catch (Exception ex) {
                    try {
                        path = DocumentsContract.getTreeDocumentId(uri);
                    } catch (Exception ex2) {
                        return false;
                    }
                }
                try {
                    try {
                        rootPath = DocumentsContract.getDocumentId(root);
                    } catch (Exception ex) {
                        rootPath = DocumentsContract.getTreeDocumentId(root);
                    }
                } catch (Exception ex) {
                    return false;
                }

                if (path == null || rootPath == null) {
                    return false;
                } else if (path.equals(rootPath)) {
                    return !strict;
                }

                // The appended "/" stops a sibling with a shared prefix from matching: for the
                // root "primary:Books", "primary:Books/a.epub" is inside but
                // "primary:Books2/a.epub" is not.
                return path.startsWith(rootPath + "/");
            }
            case "file":
            case "asset":
                // Same rule applied to paths; equal URIs were already handled at the top.
                return uri.getPath().startsWith(root.getPath() + "/");
            default:
                return false;
        }
    }

    public static boolean isInBookFolder(Context context, Uri uri) {
        // Strict, so a book folder root does not count as inside itself.
        for (Uri rootUri : (List<Uri>) BookFolders.getInstance(context).getBooksUris())
            if (isInside(uri, rootUri, true))
                return true;

        return false;
    }

    public static Uri getArchiveUri(Uri uri) {
        switch (uri.getScheme()) {
            case "zip-entry":
            case "tar-entry":
                try {
                    // The authority is URL-decoded and parsed as the archive's own URI; a failure
                    // gives null.
                    return Uri.parse(Uri.decode(uri.getAuthority()));
                } catch (Throwable t) {
                    return null;
                }
            default:
                return null;
        }
    }

    // Follows nested archive entries out to the outermost
    // URI that contains them.
    public static Uri getRootArchiveUri(Uri uri) {
        Uri next;
        while ((next = getArchiveUri(uri)) != null) {
            uri = next;
        }
        return uri;
    }

}
