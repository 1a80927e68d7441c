/*
 * Finds where the app keeps and looks for files: book and font folder URIs stored in the "Files"
 * section of the content config store, a downloads folder, a storage root, and app-private and
 * cache directories. Each getter reads its setting afresh. Stored strings are converted by
 * toRegularFiles or toUris, which drop entries that fail instead of failing the whole list.
 */
package app.files;

import settings.ContentConfigStore;
import settings.StringListSetting;
import settings.StringSetting;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;

public final class BookFolders {
    private final Context context;
    
    private static volatile BookFolders instance;

    private BookFolders(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BookFolders getInstance(Context context) {
        // Only the first call's context is used; later calls return that instance whatever context
        // they pass.
        if (instance == null) {
            instance = new BookFolders(context);
        }

        return instance;
    }

    /**
     * Keeps list order; an entry is kept only when UriFile yields a RegularFile, and an entry that
     * throws is skipped.
     */
    private List<RegularFile> toRegularFiles(final StringListSetting setting) {
        final List<RegularFile> result = new ArrayList<>();
        for (String uri : (List<String>) setting.getList()) {
            try {
                UriFile file = UriFile.createFileByUri(context, Uri.parse(uri));
                if (file instanceof RegularFile) {
                    result.add((RegularFile) file);
                }
            } catch (Exception ex) {

            }
        }

        return result;
    }

    private List toUris(final StringListSetting setting) {
        final List result = new ArrayList();
        for (String uri : (List<String>) setting.getList()) {
            try {
                result.add(Uri.parse(uri));
            } catch (Exception ex) {

            }
        }

        return result;
    }

    public List<RegularFile> getBooksFiles() {
        return toRegularFiles(getBooksPathSetting());
    }

    /**
     * Entries are stored as one newline-separated string under "booksPath", with an empty list as
     * the default.
     */
    public StringListSetting getBooksPathSetting() {
        return ContentConfigStore.getInstance(context)
                .newStringListSetting("Files", "booksPath",
                        Collections.<String>emptyList(), "\n");
    }

    public List getBooksUris() {
        return toUris(getBooksPathSetting());
    }

    public String findStorageRoot() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        }

        final List<String> roots = new LinkedList<String>();
        try (BufferedReader reader =
                     new BufferedReader(new FileReader("/proc/self/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Mount table lines read "device mountpoint type options ...", so index 1 is the
                // mount point, 2 the file system type and 3 the options.
                final String[] columns = line.split("\\s+");
                if (columns.length < 4) {
                    continue;
                }
                // Only FAT-type file systems (type containing "fat", e.g. "vfat") whose options
                // contain "rw" and whose mount point is a writable directory qualify.
                if (columns[2].toLowerCase().indexOf("fat") < 0
                        || columns[3].indexOf("rw") < 0) {
                    continue;
                }
                final File file = new File(columns[1]);
                if (!file.isDirectory() || !file.canWrite()) {
                    continue;
                }
                final String path = file.getPath();
                roots.add(path);
            }
        } catch (Throwable t) {}

        // A read failure stops the scan but keeps the roots found so far. The first path
        // containing "media" after its first character wins, then the first root, then the primary
        // storage path even though it is not mounted.
        for (String m : roots) {
            if (m.toLowerCase().indexOf("media") > 0) {
                return m;
            }
        }

        if (roots.size() > 0) {
            return (String)roots.get(0);
        }

        return Environment.getExternalStorageDirectory().getPath();
    }

    public File getAppFilesDir() {
        // The external files dir is null when external storage is unavailable; it is created and
        // checked, and otherwise the internal files directory is used.
        final File extDir = context.getExternalFilesDir(null);
        if (extDir != null) {
            extDir.mkdirs();
            if (extDir.exists() && extDir.isDirectory()) {
                return extDir;
            }
        }

        final File dir = context.getFilesDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * Also returns null when UriFile yields something other than a RegularFile, since the failed
     * cast is caught.
     */
    public RegularFile getDownloadsFile() {
        try {
            return (RegularFile)UriFile.createFileByUri(context,
                    Uri.parse(getDownloadsFolderSetting().getString()));
        } catch (Exception e) {
            return null;
        }
    }

    public StringSetting getDownloadsFolderSetting() {
        return ContentConfigStore.getInstance(context)
                .newStringSetting("Files", "downloadsFolder", "");
    }

    public Uri getDownloadsFolderUri() {
        try {
            return Uri.parse(getDownloadsFolderSetting().getString());
        } catch (Exception ex) {
            return null;
        }
    }

    public List<RegularFile> getFontsFiles() {
        return toRegularFiles(getFontsPathSetting());
    }

    public StringListSetting getFontsPathSetting() {
        return ContentConfigStore.getInstance(context)
                .newStringListSetting("Files", "fontsPath",
                        Collections.<String>emptyList(), "\n");
    }

    public File getCacheDirectory() {
        // Follows getAppFilesDir, so the cache moves to internal storage when external storage is
        // unavailable.
        final File cacheDir = new File(getAppFilesDir(), "cache");
        cacheDir.mkdirs();
        return cacheDir;
    }
    /**
     * Uses its own "BooksDirectory" key, not the "booksPath" list read by getBooksFiles.
     */
    public StringListSetting getBooksDirectorySetting() {
        return ContentConfigStore.getInstance(context)
                .newStringListSetting("Files", "BooksDirectory",
                        Collections.<String>emptyList(), "\n");
    }

}
