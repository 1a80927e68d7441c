package org.zenvovel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import app.files.BookFolders;

import java.io.File;
import java.util.Collections;

import org.robolectric.Robolectric;

/** Test helper: the library scan of a books folder, as the user's folder setting starts it. */
public final class LibraryScanFixture {
    private LibraryScanFixture() {
    }

    /** Makes the folder the user's books folder and runs the scanning service (20 s at the most) until the scan ends. */
    public static void scanFolder(Application app, File folder) throws InterruptedException {
        BookFolders.getInstance(app).getBooksPathSetting().setList(Collections.singletonList(Uri.fromFile(folder).toString()));
        LibraryScanningService.tryStartScan(app);
        Robolectric.buildService(LibraryScanningService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 20000; LibraryScanningService.isRunning() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
