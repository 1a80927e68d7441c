/*
 * Before each test the app is put online through SyncFixture, and a LocalServer on a free port
 * serves a temporary folder holding one text book; after each test the server is stopped.
 * openCatalogues starts the library settings on the catalogues section and returns the fragment
 * added under the tag "settings". One test waits for the server's catalog to be listed. The other
 * submits an address on a port with no listener and expects the add dialog to show the connection
 * error and no new preference. find is a depth-first search for the first view of a given class.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The catalogues settings list the server's catalogue list and refuse a custom catalog that can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCataloguesFragmentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LocalServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the device is online
		org.zenvovel.sync.SyncFixture.connectWifi(app);
		final File books = folder.newFolder("Riverside Library");
		Files.write(new File(books, "emma.txt").toPath(), "Emma Woodhouse, handsome, clever, and rich.".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port.
		server = LocalServer.start(0, books);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private LibraryCataloguesFragment openCatalogues() {
		final Intent intent = new Intent("android.fbreader.action.LIBRARY_PREFERENCES").setPackage(app.getPackageName())
			.putExtra("org.zenvovel.prefs.LIBRARY_SECTION", "catalogues").setClass(app, LibraryPreferenceActivity.class);
		final LibraryPreferenceActivity activity = Robolectric.buildActivity(LibraryPreferenceActivity.class, intent).setup().get();
		// The activity is expected to add the section's fragment under the tag "settings" during
		// setup.
		return (LibraryCataloguesFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
	}

	@Test
	public void catalogueListShowsTheServersCatalog() throws Exception {
		final LibraryCataloguesFragment fragment = openCatalogues();
		// The list fills in asynchronously, so the lookup is retried until a row titled with the
		// served folder's name appears.
		final Preference main = waitFor(() -> {
			final PreferenceCategory list = fragment.findPreference("prefs:library:catalogues");
			for (int i = 0; i < list.getPreferenceCount(); i++) {
				if ("Riverside Library".contentEquals(list.getPreference(i).getTitle())) {
					return list.getPreference(i);
				}
			}
			return null;
		});
		// The catalog row's summary is its address.
		assertEquals("https://catalog.example/api/v2/opds2", main.getSummary().toString());
	}

	@Test
	public void unreachableCustomCatalogIsRefusedWithTheNetworkError() throws Exception {
		final int closedPort;
		// Opening and closing a socket on port 0 yields a port number with nothing listening on
		// it, so the connection attempt below is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final LibraryCataloguesFragment fragment = openCatalogues();
		// The add row may not exist yet, so findPreference is retried until it returns non-null.
		waitFor(() -> fragment.<Preference>findPreference("prefs:library:catalogue:add")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The address field is the first EditText found in the dialog's view tree.
		final EditText url = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
		url.setText("http://localhost:" + closedPort + "/opds");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The error text is taken as the second child of the field's parent, so this depends on
		// that layout order.
		final TextView error = (TextView) ((ViewGroup) url.getParent()).getChildAt(1);
		// The reachability check runs asynchronously, and the error view becomes visible when the
		// check fails.
		waitFor(() -> error.getVisibility() == View.VISIBLE ? error : null);
		// Example: for port 53127 the expected text is the connection-failed string formatted with
		// "localhost:53127", host and port as typed.
		assertEquals(app.getString(n5.ErrorStrings.connectionFailedForHost, "localhost:" + closedPort), error.getText().toString());
		// A refused address must leave no preference whose key joins the custom-catalogue prefix
		// with the full address.
		assertNull(fragment.findPreference("prefs:library:catalogue:custom:http://localhost:" + closedPort + "/opds"));
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		// The loop condition also stops at views that are not groups, so a leaf of the wrong class
		// returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
