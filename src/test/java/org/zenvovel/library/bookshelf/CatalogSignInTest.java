package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.nativelib.network.Catalog;

import routes.ActivityRoute;

/** "Sign in" sent to the library screen: the catalog's device code is shown, and the catalog is signed in once the server grants it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSignInTest extends CatalogServerFixture.ServerTest {
	private static final String ROOT = "https://catalog.example/api/v2/opds2";

	@Test
	public void deviceSignInShowsTheCodeAndCompletes() throws Exception {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app).putExtra("readino.sign.in", true);
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.CATALOG, ROOT));
		Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible();
		final Dialog dialog = CatalogServerFixture.waitFor(ShadowDialog::getLatestDialog);
		final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.matches("Open \\S+/oauth/activate and enter the code [0-9A-F]{4}-[0-9A-F]{4}"));
		// the server answers "pending" to the first poll and grants the code at the next
		final Catalog catalog = Catalog.create(ROOT);
		CatalogServerFixture.waitFor(() -> catalog.isSignedIn() && !dialog.isShowing() ? true : null);
	}
}
