package org.zenvovel.library.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;

import app.files.BookFolders;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Supplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.prefs.LibraryPreferenceActivity;

/**
 * Test helper: an online device with a downloads folder, the local server serving a folder of four FB2 books (one of them
 * for sale), and the catalogue list loaded once through the catalogues settings, as a user opens them.
 */
public final class CatalogServerFixture {
	final Application app = RuntimeEnvironment.getApplication();
	final LocalServer server;

	CatalogServerFixture(File root) throws Exception {
		final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		final NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
		// the folders the user picked: books, and downloads inside them
		final File downloads = new File(root, "Books/Downloads");
		downloads.mkdirs();
		BookFolders.getInstance(app).getBooksPathSetting().setList(Collections.singletonList(Uri.fromFile(downloads.getParentFile()).toString()));
		BookFolders.getInstance(app).getDownloadsFolderSetting().setString(Uri.fromFile(downloads).toString());
		final File books = new File(root, "Riverside Library");
		books.mkdirs();
		book(books, "wolf", "The Sea Wolf", "Jack", "London");
		book(books, "fang", "White Fang", "Jack", "London");
		book(books, "emma", "Emma", "Jane", "Austen");
		book(books, "persuasion", "Persuasion", "Jane", "Austen");
		Files.write(new File(books, "persuasion.fb2.price").toPath(), "4.99 EUR".getBytes(StandardCharsets.UTF_8));
		server = LocalServer.start(0, books);
		final Intent settings = new Intent("android.fbreader.action.LIBRARY_PREFERENCES").setClass(app, LibraryPreferenceActivity.class)
			.putExtra("org.zenvovel.prefs.LIBRARY_SECTION", "catalogues");
		final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) Robolectric.buildActivity(LibraryPreferenceActivity.class, settings)
			.setup().get().getSupportFragmentManager().findFragmentByTag("settings");
		waitFor(() -> ((PreferenceCategory) fragment.findPreference("prefs:library:catalogues")).getPreferenceCount() > 1 ? true : null);
	}

	private static void book(File folder, String id, String title, String first, String last) throws Exception {
		Files.write(new File(folder, id + ".fb2").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
			+ "<author><first-name>" + first + "</first-name><last-name>" + last + "</last-name></author>"
			+ "<book-title>" + title + "</book-title><lang>en</lang></title-info></description>"
			+ "<body><section><p>The story of " + title + " begins.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
	}

	void stop() {
		server.stop();
		localserver.CatalogPurchases.reset();
	}

	/** Lays the activity's window out on a phone-sized screen. */
	static View layout(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 4000);
		return root;
	}

	/** The shown text view with exactly this text, or null. */
	public static TextView findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view as a finger does: the innermost clickable view holding it takes the tap. */
	static void tap(View view) {
		View target = view;
		while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
			target = (View) target.getParent();
		}
		target.performClick();
	}

	static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		return ReaderFixture.waitFor(400, value);
	}

	/** Base of the catalog tests: the fixture made in a folder of the test's own before each test, and stopped after it. */
	public abstract static class ServerTest {
		@Rule
		public TemporaryFolder folder = new TemporaryFolder();
		protected CatalogServerFixture fixture;

		@Before
		public void startServer() throws Exception {
			fixture = new CatalogServerFixture(folder.getRoot());
		}

		@After
		public void stopServer() {
			fixture.stop();
		}
	}
}
