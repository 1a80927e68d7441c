/*
 * Starts the local server with a release manifest that offers a newer version, launches the
 * library, and watches the updater's log. The check must fail verification with a logged
 * exception, write no cache file, and leave What's new showing its page with the logo hidden.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zenvovel.library.bookshelf.BookshelfIds;

/**
 * The launcher's update check against the local server, which offers a newer release signed with a key of its own:
 * the pinned key did not sign it, so the check ends "not verified", nothing is cached and What's new offers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest extends LibraryStart.ServerTest {
    @Test
    public void aReleaseNotSignedByThePinnedKeyIsNotOffered() throws Exception {
        // The manifest's version code is far above any real build, so only the signature check can
        // stop the offer.
        File updates = folder.newFolder("server", "updates");
        Files.write(new File(updates, "release.properties").toPath(),
                "version_code=2000000000\nversion_name=99.0\nrelease_date=2026-01-02\nwhats_new=Faster pages\n"
                        .getBytes(StandardCharsets.UTF_8));
        // The server serves the parent folder, so the manifest is reachable under its updates
        // path.
        server = LocalServer.start(0, updates.getParentFile());
        // Old log entries are cleared so the wait below sees only this launch's update check.
        ShadowLog.clear();

        Application app = RuntimeEnvironment.getApplication();
        Activity activity = LibraryStart.library().get();
        // Waits for the first entry under the updater's tag that carries an exception; entries
        // without one are progress messages.
        ShadowLog.LogItem refused = LibraryStart.waitFor(() -> ShadowLog.getLogsForTag("ZalneMexUpdater").stream()
                .filter(item -> item.throwable != null).findFirst().orElse(null));
        assertEquals("Cannot check for updates", refused.msg);
        assertEquals("No pinned signature verified", refused.throwable.getMessage());
        // A release that fails verification must not be cached for later launches.
        assertFalse(ReleaseManifestFetcher.getCacheFile(app).exists());

        activity.findViewById(BookshelfIds.navigationButton).performClick();
        activity.findViewById(Ids.whatsNewRow).performClick();
        LibraryStart.idle();
        assertEquals(View.VISIBLE, activity.findViewById(Ids.whatsNewPage).getVisibility());
        // What's new still opens its page, but with no verified release the logo stays hidden.
        assertEquals(View.GONE, activity.findViewById(Ids.logoView).getVisibility());
    }
}
