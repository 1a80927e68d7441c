package org.zenvovel.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host of the sync tests: a device on a working network, and another device talking to the sync server. */
public final class SyncFixture {
	private SyncFixture() {
	}

	/**
	 * The device is on Wi-Fi, as WorkManager's CONNECTED constraint asks, and the manifest's
	 * InitializationProvider, installed as a device installs it at start, sets up WorkManager.
	 */
	public static void prepareDevice(Application app) {
		connectWifi(app);
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
	}

	/** The device is on Wi-Fi, up and validated (the start command's device too). */
	public static void connectWifi(Application app) {
		final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}

	/**
	 * Base of the sync tests: the app prepared as a device, with the sync server started in a
	 * folder of the test's own and stopped after it.
	 */
	public abstract static class DeviceTest {
		@Rule
		public TemporaryFolder folder = new TemporaryFolder();
		protected LocalServer server;
		protected Application app;

		@Before
		public void startServer() throws Exception {
			app = RuntimeEnvironment.getApplication();
			prepareDevice(app);
			server = LocalServer.start(0, folder.newFolder("server"));
		}

		@After
		public void stopServer() {
			server.stop();
		}
	}

	/** A POST (a GET without a body) of the other device to the sync server; answers the body. */
	public static String otherDevice(LocalServer server, String path, String token, String body) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(answer);
		}
		return answer.toString(StandardCharsets.UTF_8);
	}

	/** One record of the sync server's protocol (localserver.SyncService). */
	public static String line(Object... fields) {
		final StringBuilder line = new StringBuilder();
		for (Object field : fields) {
			line.append(line.length() > 0 ? "\t" : "").append(URLEncoder.encode(String.valueOf(field), StandardCharsets.UTF_8));
		}
		return line.append('\n').toString();
	}

	/**
	 * Waits until the value is there as a device's time passes: at each 20 ms pause the main looper's
	 * clock, which WorkManager reads for its delays and backoffs, moves 100 ms on and what falls due
	 * runs (a library sync that overlapped another is retried 30 s on). Sync work runs on WorkManager's
	 * threads and the server's, so this waits longer than ReaderFixture.waitFor. It counts its pauses.
	 */
	public static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int pause = 0; pause < 1000; pause++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			final T result = value.get();
			if (result != null) {
				return result;
			}
		}
		throw new AssertionError("timed out");
	}
}
