/*
 * Starts a LocalServer on a free port before each test, serving a temporary folder, and stops it
 * after the test. CodeScreen implements the sign-in UI: it picks the first offered method at once,
 * records the device-code prompt, and notes when the flow dismisses the screen. Outcome turns the
 * catalog's callbacks into a value the local waitFor can poll: TRUE on success, and the error's
 * message or "failed" on failure. The test loads the catalog first, then signs in and checks the
 * identity the catalog reports.
 */
package org.zenvovel.nativelib.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.nativelib.NativeFormats;

/**
 * Catalog sign-in by the OAuth device flow: the user is shown a code, the catalog's token endpoint
 * answers "pending" until the code is confirmed, then the catalog is signed in as the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BearerAuthenticationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for any free port.
		server = LocalServer.start(0, folder.newFolder("Riverside Library"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The part of the sign-in screen the flow talks to: it shows the code and the address to confirm it at. */
	private static final class CodeScreen implements BearerAuthentication.AuthUi {
		/**
		 * The flow may call the screen from a thread other than the test's, so the fields are
		 * atomic and volatile and the polling loop sees the updates.
		 */
		final AtomicReference<BearerAuthentication.DeviceCodePrompt> shown = new AtomicReference<>();
		volatile boolean dismissed;

		@Override
		public void showMethodSelection(String title, String message, String deviceCode, List<BearerAuthentication.AuthMethod> methods,
				String browserLabel, String cancelLabel, BearerAuthentication.MethodSelectionListener listener) {
			// Chooses the first method immediately without showing anything to the user.
			listener.onMethodSelected(0);
		}

		@Override
		public boolean showDeviceCode(BearerAuthentication.DeviceCodePrompt prompt, BearerAuthentication.AuthTask task) {
			shown.set(prompt);
			return true;
		}

		@Override
		public void dismissAuthentication(BearerAuthentication.AuthTask task) {
			dismissed = true;
		}

		@Override
		public boolean handleBrowserUrl(String url) {
			return false;
		}
	}

	private static final class Outcome implements Catalog.Callback {
		final AtomicReference<Object> result = new AtomicReference<>();

		@Override
		public void onSuccess() {
			result.set(Boolean.TRUE);
		}

		@Override
		public void onFailure(ErrorResponse error) {
			// A failure stores a String, so an assertEquals against TRUE fails with the error's
			// text instead of timing out.
			result.set(error != null ? error.message : "failed");
		}
	}

	@Test
	public void deviceSignInCompletesOnceTheCodeIsConfirmed() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Native format support is initialised before any catalog is created.
		NativeFormats.initialize(app);
		final CodeScreen screen = new CodeScreen();
		BearerAuthentication.setAuthUi(screen);
		final Catalog catalog = Catalog.create("https://catalog.example/api/v2/opds2");
		final Outcome loaded = new Outcome();
		// The catalog's first content must load successfully, and the catalog must not be signed
		// in yet, before sign-in starts.
		catalog.requestMoreContent(loaded);
		assertEquals(Boolean.TRUE, waitFor(loaded.result::get));
		assertFalse(catalog.isSignedIn());

		final Outcome signedIn = new Outcome();
		catalog.signIn(signedIn);
		// The prompt is recorded once the flow has a device code, and its confirmation address
		// must contain the user code.
		final BearerAuthentication.DeviceCodePrompt prompt = waitFor(screen.shown::get);
		assertFalse(prompt.userCode.isEmpty());
		assertTrue(prompt.hasCompleteUri && prompt.completeUri.contains(prompt.userCode));
		// The test never confirms the code itself; it only waits for the flow's polling to end in
		// success.
		assertEquals(Boolean.TRUE, waitFor(signedIn.result::get));
		// After success the flow dismisses the screen.
		waitFor(() -> screen.dismissed ? true : null);
		assertTrue(catalog.isSignedIn());
		final String[] identity = catalog.getAuthenticationIdentity();
		assertEquals(2, identity.length);
		// The second element is compared with itself, so only the first, the auth endpoint, is
		// checked exactly; the next line checks the user part by its prefix.
		assertArrayEquals(new String[] { "https://catalog.example/api/v2/opds2/auth", identity[1] }, identity);
		assertTrue(identity[1], identity[1].startsWith("user-"));
	}

	/**
	 * Polls up to 400 times, idling the main looper before each read and sleeping 20 ms between
	 * reads, so it fails with "timed out" after about 400 × 20 = 8000 ms; the idling lets
	 * callbacks posted to the main thread run.
	 */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(20);
		}
		// assertNotNull on null always throws, so the return after it is never reached.
		assertNotNull("timed out", null);
		return null;
	}
}
