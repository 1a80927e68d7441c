/*
 * Runs a library folder scan as an Android service on its own thread. The static startScan claims
 * a shared running flag and starts the service. onStartCommand shows a foreground notification on
 * Android O and later, then launches scanBooks. scanBooks walks every configured book folder,
 * passes each found file to processFile for the repository, broadcasts throttled progress, records
 * fully scanned folders and sets the repository build status. The static running and showProgress
 * flags are shared across the process and are cleared by resetState when a scan ends or fails to
 * start.
 */
package org.zenvovel.library;

import app.data.ListFactory;
import app.files.BookFolders;
import app.files.UriHelper;
import settings.ContentConfigStore;
import settings.StringListSetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenvovel.common.NotificationHelper;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.format.PluginCollection;

public class LibraryScanningService extends Service {
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static volatile boolean showProgress;
    private volatile Thread scanThread;
    /**
     * Rebuilt at each scan. It maps the root archive Uri of each repository book inside a book
     * folder to its BookUriKey entries, and processFile removes entries for files it finds.
     */
    private final TreeMap booksByUri;
    private final List ignoredExtensions;

    public LibraryScanningService() {
        booksByUri = new TreeMap();
        ignoredExtensions = Arrays.asList("apk", "png", "jpeg", "jpg", "ttf", "otf", "mrstd", "mrpro", "mbpV2");
    }

    private static class FileEntry {
        final RegularFile file;
        /**
         * Taken from the folder's isNew flag. When set, processFile also re-registers known zip
         * archives.
         */
        final boolean scanArchives;

        FileEntry(RegularFile file, boolean scanArchives) {
            this.file = file;
            this.scanArchives = scanArchives;
        }
    }

    private static class ScanEntry {
        final List<FileEntry> books = new ArrayList<>();
        final String uri;
        /**
         * True when the folder was missing from the rescanned list at scan start.
         */
        final boolean isNew;

        ScanEntry(String uri, boolean isNew) {
            this.uri = uri;
            this.isNew = isNew;
        }
    }

    public static List listBookFiles(Uri uri) {
        return new LinkedList();
    }

    /**
     * Recursively adds files to entries, skipping missing files and names starting with a dot,
     * which also prunes hidden folders. set holds directory Uris already walked in this scan, so a
     * folder reachable from two roots is listed only once, under the first root. Extensions are
     * matched against ignoredExtensions with equals.
     */
    private void collectBookFiles(RegularFile file, Set set, boolean scanArchives, List entries) {
        if (file.exists()) {
            String shortName = file.getShortName();
            if (shortName != null && !shortName.startsWith(".")) {
                if (file.isDirectory()) {
                    String uri = file.uri.toString();
                    if (!set.contains(uri)) {
                        set.add(uri);
                        Iterator it = file.children().iterator();
                        while (it.hasNext()) {
                            collectBookFiles((RegularFile) it.next(), set, scanArchives, entries);
                        }
                        return;
                    }
                    return;
                }
                if (!ignoredExtensions.contains(file.extension())) {
                    entries.add(new FileEntry(file, scanArchives));
                }
            }
        }
    }

    /**
     * Lets the next startScan claim the running flag again.
     */
    private static void resetState() {
        showProgress = false;
        running.set(false);
    }

    public static boolean isProgressVisible() {
        return isRunning() && showProgress;
    }

    public static boolean isRunning() {
        return running.get();
    }

    /**
     * A scan is due once the last recorded success is at least 3600000 ms (one hour) old. A
     * missing or unparsable value reads as 0, which makes a scan due. For example, a success
     * stored at 1000000 makes a scan due from time 4600000.
     */
    public static boolean isScanDue(Context context) {
        ContentConfigStore store = ContentConfigStore.getInstance(context);
        String lastScan = store.newStringSetting("library", "lastSuccessfulFolderScanAt", "0").getString();
        long lastTime = 0;
        try {
            lastTime = Long.parseLong(lastScan);
        } catch (NumberFormatException unused) {
        }
        return lastTime <= System.currentTimeMillis() - 3600000;
    }

    /**
     * Runs on scanThread. The repository index must be loaded into booksByUri before files are
     * processed, because processFile consumes it, and the leftover entries are written back
     * afterwards. Any Throwable marks the build Failed. The finally block clears scanThread and
     * the flags and stops the service for this startId.
     */
    private void scanBooks(int startId) {
        long currentTimeMillis = System.currentTimeMillis();
        LibraryRepository provider = LibraryRepository.getInstance(this);
        LibraryClient client = LibraryClient.getInstance(this);
        try {
            provider.setStatus(LibraryEventSource.BuildStatus.Started);
            this.booksByUri.clear();
            for (LibraryRepository.BookUriKey bookUriKey : provider.listAll()) {
                Uri rootArchiveUri = UriHelper.getRootArchiveUri(bookUriKey.getUri());
                if (UriHelper.isInBookFolder(this, rootArchiveUri)) {
                    ((List) this.booksByUri.computeIfAbsent(rootArchiveUri, new ListFactory())).add(bookUriKey);
                }
            }
            TreeSet visitedFolders = new TreeSet();
            StringListSetting rescannedSetting = ContentConfigStore.getInstance(this).newStringListSetting("Files", "rescannedBooksPath", Collections.EMPTY_LIST, "\n");
            List rescannedPaths = new ArrayList(rescannedSetting.getList());
            ArrayList scanEntries = new ArrayList();
            int totalFiles = 0;
            // A folder that throws while being listed is skipped, and its files are left out of
            // the total.
            for (RegularFile regularFile : BookFolders.getInstance(this).getBooksFiles()) {
                try {
                    ScanEntry scanEntry = new ScanEntry(regularFile.uri.toString(), !rescannedPaths.contains(regularFile.uri.toString()));
                    collectBookFiles(regularFile, visitedFolders, scanEntry.isNew, scanEntry.books);
                    scanEntries.add(scanEntry);
                    totalFiles += scanEntry.books.size();
                } catch (Exception unused) {
                }
            }
            if (showProgress) {
                client.broadcastScanProgress(0, totalFiles);
            }
            long lastProgressTime = System.currentTimeMillis();
            int size = scanEntries.size();
            int processedFiles = 0;
            for (int index = 0; index < size; index++) {
                ScanEntry scanEntry = (ScanEntry) scanEntries.get(index);
                boolean success = true;
                for (FileEntry fileEntry : scanEntry.books) {
                    try {
                        processFile(provider, fileEntry.file, fileEntry.scanArchives);
                    } catch (Exception unused) {
                        success = false;
                    }
                    processedFiles++;
                    long now = System.currentTimeMillis();
                    // Broadcasts at most once per 2500 ms, but the final count is always sent when
                    // progress is shown. For example, with 10 files processed within one second,
                    // only 10 of 10 follows the initial 0.
                    if (showProgress && (processedFiles == totalFiles || now - lastProgressTime >= 2500)) {
                        lastProgressTime = now;
                        client.broadcastScanProgress(processedFiles, totalFiles);
                    }
                }
                // a folder is remembered as rescanned only when all of its files were processed
                if (success && scanEntry.isNew) {
                    rescannedPaths.add(scanEntry.uri);
                    // The list is saved after each folder, so folders finished before a later
                    // failure stay recorded.
                    rescannedSetting.setList(new ArrayList(rescannedPaths));
                }
            }
            // Entries still here have a root Uri that matched no processed file. Each of their
            // keys that is still inside a book folder is stored back.
            for (Object entry : this.booksByUri.entrySet()) {
                for (LibraryRepository.BookUriKey bookUriKey : (List<LibraryRepository.BookUriKey>) ((Map.Entry) entry).getValue()) {
                    if (UriHelper.isInBookFolder(this, bookUriKey.getUri())) {
                        provider.storeBookUri(bookUriKey.getBookId(), bookUriKey.getUri());
                    }
                }
            }
            provider.setStatus(LibraryEventSource.BuildStatus.Succeeded);
            recordScanTime(this);
        } catch (Throwable th) {
            provider.setStatus(LibraryEventSource.BuildStatus.Failed);
            th.printStackTrace();
        } finally {
            Log.d("FBREADER", "Scanning took " + ((System.currentTimeMillis() - currentTimeMillis) / 1000.0d) + " seconds");
            // Locking on this pairs with the synchronized onStartCommand, so a new start sees
            // scanThread and the flags cleared together.
            synchronized (this) {
                this.scanThread = null;
                resetState();
            }
            // Stops the service only if startId is still its latest start request.
            stopSelfResult(startId);
        }
    }

    private static void pauseBriefly() {
        try {
            // An interrupt ends the pause early, and the thread's interrupt flag is set again.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public enum ScanResult {
        Started,
        AlreadyRunning,
        Failed
    }

    /**
     * compareAndSet lets only one caller claim the flag, and any other caller gets AlreadyRunning.
     * showProgress is set before the intent is sent. If starting the service throws, the flags are
     * reset and Failed is returned.
     */
    private static ScanResult startScan(Context context, boolean withProgress) {
        if (!running.compareAndSet(false, true)) {
            return ScanResult.AlreadyRunning;
        }
        showProgress = withProgress;
        Intent intent = new Intent(context, LibraryScanningService.class)
                .putExtra("showProgress", withProgress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception unused) {
                resetState();
                return ScanResult.Failed;
            }
        } else {
            try {
                context.startService(intent);
            } catch (Exception unused) {
                resetState();
                return ScanResult.Failed;
            }
        }
        return ScanResult.Started;
    }

    public static ScanResult startScanWithProgress(Context context) {
        return startScan(context, true);
    }

    public static boolean tryStartScan(Context context) {
        return startScan(context, true) == ScanResult.Started;
    }

    public static boolean startScanIfIdle(Context context, boolean withProgress) {
        return startScan(context, withProgress) == ScanResult.Started;
    }

    /**
     * Read by isScanDue. A failure to store the time is ignored.
     */
    private static void recordScanTime(Context context) {
        try {
            ContentConfigStore
                    .getInstance(context)
                    .newStringSetting("library", "lastSuccessfulFolderScanAt", "0")
                    .setString(String.valueOf(System.currentTimeMillis()));
        } catch (Throwable unused) {
        }
    }

    /**
     * A file already in booksByUri is re-registered if the repository contains it, or, when
     * scanArchives is set, if getFileUri returns one of the two zip MIME values. A file not in
     * booksByUri is registered when a format plugin handles that value, or when it is plain zip
     * with a zip extension. Each registration is followed by a 50 ms pause.
     */
    private void processFile(LibraryRepository provider, RegularFile regularFile, boolean scanArchives) {
        if (regularFile.exists()) {
            // Removing the entry here keeps it out of the write-back at the end of scanBooks.
            if (this.booksByUri.remove(regularFile.uri) != null) {
                if (provider.containsFile(regularFile)) {
                    provider.setScanMode(regularFile,
                            LibraryClient.ScanOption.useBookArchiveHeuristic);
                    pauseBriefly();
                    return;
                } else if (scanArchives) {
                    String fileUri = provider.getFileUri(regularFile);
                    if (!"application/fb2+zip".equals(fileUri) && !"application/zip".equals(fileUri)) {
                        return;
                    }
                    provider.setScanMode(regularFile,
                            LibraryClient.ScanOption.useBookArchiveHeuristic);
                    pauseBriefly();
                    return;
                } else {
                    return;
                }
            }
            String fileUri = provider.getFileUri(regularFile);
            if (PluginCollection.instance(this).pluginForMime(fileUri) != null
                    || ("application/zip".equals(fileUri)
                    && "zip".equals(regularFile.extension()))) {
                provider.setScanMode(regularFile,
                        LibraryClient.ScanOption.useBookArchiveHeuristic);
                pauseBriefly();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A scan is already in progress, so this start is ignored.
        if (this.scanThread != null) {
            return START_NOT_STICKY;
        }
        // If startScan already claimed the flag, its showProgress stands. Otherwise a null intent
        // or a missing extra means progress is shown.
        if (running.compareAndSet(false, true)) {
            showProgress = intent == null || intent.getBooleanExtra("showProgress", true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String string = getString(R.string.notification);
            String string2 = getString(R.string.notification_desc);
            NotificationCompat.Builder builder = NotificationHelper
                    .createNotificationBuilder(this, null,
                            "org.zenvovel.library.scanning", R.string.notification)
                    .setShowWhen(false)
                    .setTicker(string2)
                    .setContentTitle(string)
                    .setContentText(string2);
            try {
                // If the foreground start throws, the service stops itself, releases the flags and
                // creates no scan thread.
                startForeground(4342340, builder.build());
            } catch (Throwable th) {
                try {
                    stopSelf();
                } catch (Throwable unused) {
                }
                resetState();
                return START_NOT_STICKY;
            }
        }
        this.scanThread = new Thread(() -> scanBooks(startId));
        // Priority 1 is Thread.MIN_PRIORITY.
        this.scanThread.setPriority(1);
        this.scanThread.start();
        return START_NOT_STICKY;
    }
}
