package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.nativelib.network.Catalog;

import routes.ActivityRoute;

/** "Sign in" on the library's menu panel: the catalog's device code is shown, the catalog is signed in once the server grants it, and the panel shows the signed-in state. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSignInTest extends CatalogServerFixture.ServerTest {
	private static final String ROOT = "https://catalog.example/api/v2/opds2";

	@Test
	public void deviceSignInShowsTheCodeAndCompletes() throws Exception {
		final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, ActivityRoute.LIBRARY.createIntent(fixture.app))
			.setup().visible().get();
		library.findViewById(R.id.menu_button).performClick();
		// the button is enabled once the catalog's profile (a signed-out device's) has loaded
		final View signIn = library.findViewById(R.id.sign_in_button);
		CatalogServerFixture.waitFor(() -> signIn.isShown() && signIn.isEnabled() ? true : null);
		assertTrue(library.findViewById(R.id.signed_out_grid).isShown());
		signIn.performClick();
		final Intent intent = CatalogServerFixture.waitFor(() -> shadowOf(library).getNextStartedActivity());
		Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible();
		final Dialog dialog = CatalogServerFixture.waitFor(ShadowDialog::getLatestDialog);
		final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.matches("Open \\S+/oauth/activate and enter the code [0-9A-F]{4}-[0-9A-F]{4}"));
		// the server answers "pending" to the first poll and grants the code at the next
		final Catalog catalog = Catalog.create(ROOT);
		CatalogServerFixture.waitFor(() -> catalog.isSignedIn() && !dialog.isShowing() ? true : null);
		library.findViewById(R.id.menu_button).performClick();
		CatalogServerFixture.waitFor(() -> library.findViewById(R.id.signed_in_grid).isShown() ? true : null);
	}
}
