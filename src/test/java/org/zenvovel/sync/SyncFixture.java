package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Supplier;

import app.download.DownloadManager;
import app.zalnemex.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.bookshelf.LibraryActivity;
import org.zenvovel.library.bookshelf.LibraryGridView;
import org.zenvovel.library.bookshelf.NavigationIntents;

import routes.ActivityRoute;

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

	/**
	 * The other device puts its book (the text, a TXT file) in the cloud; the reader's sync button
	 * turns sync on, this device's book goes up and the other's shows as a cloud book, which a tap on
	 * its card in the library downloads. Answers the downloaded file.
	 */
	public static File theirBookDownloaded(LocalServer server, String token, ReaderFixture reader, String text) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final LibraryClient library = LibraryClient.getInstance(app);
		final String myHash = library.getBookById(reader.view.getBook().getId()).hashes().get(0);
		final String theirHash = sha1(text);
		otherDevice(server, "/sync/books?hash=" + theirHash + "&title=Persuasion&authors=Jane+Austen&format=txt&language=en&mime=text/plain", token, text);

		reader.activity.findViewById(R.id.sync_button).performClick();
		await(() -> {
			try {
				return otherDevice(server, "/sync/books", token, null).contains(myHash) ? true : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		final Book cloudBook = await(() -> {
			final Book book = library.getBookByHash(theirHash);
			return book != null && !book.uris().isEmpty() ? book : null;
		});
		assertEquals("Persuasion", cloudBook.getTitle());
		assertTrue(cloudBook.files(app).isEmpty());
		assertTrue(DownloadManager.isDownloadable(cloudBook));

		final Intent shelf = ActivityRoute.LIBRARY.createIntent(app);
		NavigationIntents.putEntryExtras(shelf, new NavigationHistory.Entry(NavigationHistory.EntryType.SHELF, "allTitles"));
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, shelf).setup().visible().get();
		await(() -> coverCard(activity, "Persuasion")).performClick();
		return await(() -> {
			final Book book = library.getBookByHash(theirHash);
			return book == null || book.files(app).isEmpty() ? null : new File(book.files(app).get(0).uri.getPath());
		});
	}

	/** The hash that the library gives a book file with this text. */
	public static String sha1(String text) throws Exception {
		final StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	private static LibraryGridView grid(View view) {
		if (view instanceof LibraryGridView) {
			return (LibraryGridView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final LibraryGridView grid = grid(((ViewGroup) view).getChildAt(i));
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	private static View coverCard(LibraryActivity activity, String title) {
		final LibraryGridView grid = grid(activity.getWindow().getDecorView());
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		for (int i = 0; i < grid.getChildCount(); i++) {
			final TextView text = grid.getChildAt(i).findViewById(R.id.bks_cover_title);
			if (text != null && title.contentEquals(text.getText())) {
				return grid.getChildAt(i).findViewById(R.id.bks_cover_card);
			}
		}
		return null;
	}
}
