/*
 * Helpers for the update tests: library() starts the launcher with no book, takes the intent it
 * forwards, and builds and shows that activity. idle() runs the main looper and waitFor polls
 * through the reader fixture. ServerTest is the base for tests that start a LocalServer, and it
 * stops that server after each test.
 */
package app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.Supplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.ReaderFixture;

import com.zenvovel.android.fbreader.FBReader;

/** Starts the app from its launcher, as a device does with no book to reopen, and follows it to the library. */
public final class LibraryStart {
    /**
     * Only static helpers and a nested base class; no instances are made.
     */
    private LibraryStart() {
    }

    /** Base of the tests that start the local server (in a folder of the test's own): stops it after the test. */
    public abstract static class ServerTest {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        /**
         * Set by each subclass test when it starts its server; it stays null if the test fails
         * before that.
         */
        protected LocalServer server;

        @After
        public void stopServer() {
            // The null check lets a test that never got to start the server finish its teardown
            // without an exception.
            if (server != null) {
                server.stop();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> library() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher needs external storage and these permissions before it forwards to the
        // library.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // ACTION_MAIN with no book is the plain launch, so the launcher goes to the library.
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, FBReader.class)).setup().get();
        Intent library = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        // An explicit component gives the class name directly; otherwise the package manager
        // resolves it the way the system would.
        String name = library.getComponent() != null ? library.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(library, 0).activityInfo.name;
        // visible() attaches the activity's window, so its views are laid out and can be clicked
        // and measured.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(name), library).setup().visible();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Delegates to the reader fixture's wait with its own first argument, so both fixtures
        // wait the same way.
        return ReaderFixture.waitFor(500, value);
    }
}
