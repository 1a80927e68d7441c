/*
 * Runs against the catalog server that CatalogServerFixture.ServerTest sets up; its fixture field
 * supplies the application. openPage reaches a book's page the way a user does: it opens the
 * library on a search entry, taps the result, and builds the page activity from the intent that
 * tap started. One test downloads a book and then follows the same button into the reader. The
 * other presses buy and checks that, while the shop reports the purchase unpaid, nothing is
 * downloaded.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.zalnemex.R;

import com.zenvovel.android.fbreader.FBReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;

import localserver.CatalogPurchases;
import routes.ActivityRoute;

/** A catalog book's page downloads the book into the library, and the book opens; a book bought from the shop stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class NetworkBookInfoActivityTest extends CatalogServerFixture.ServerTest {
	/** Finds the title with the library's catalog search and taps it, as a user opens a book's page. */
	private NetworkBookInfoActivity openPage(String query, String title) throws Exception {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app);
		// A SEARCH navigation entry makes the library open on the catalog search for the query.
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.SEARCH, query));
		final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
		// Waits until a result with the title has been laid out and found, then taps it.
		CatalogServerFixture.tap(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(library), title)));
		// getNextStartedActivity returns null until the tap has started an activity, so waitFor
		// keeps polling.
		final Intent page = CatalogServerFixture.waitFor(() -> shadowOf(library).getNextStartedActivity());
		return Robolectric.buildActivity(NetworkBookInfoActivity.class, page).setup().visible().get();
	}

	@Test
	public void downloadPutsTheBookIntoTheLibraryAndItOpens() throws Exception {
		final NetworkBookInfoActivity page = openPage("fang", "White Fang");
		final MaterialButton download = page.findViewById(R.id.download_button);
		// The button becomes usable only after the page is ready; the ternary turns false into
		// null so that waitFor keeps polling.
		CatalogServerFixture.waitFor(() -> download.isEnabled() && download.hasOnClickListeners() ? true : null);
		download.performClick();
		// once the book is in the library the button opens it
		CatalogServerFixture.waitFor(() -> page.getString(R.string.open).contentEquals(download.getText()) ? true : null);
		// The downloaded book is looked up in the library by the catalog URI it came from.
		final Book book = LibraryClient.getInstance(fixture.app).getBookByUri(Uri.parse("https://catalog.example/books/fang.fb2"));
		assertEquals("White Fang", book.getTitle());
		// After the download the same button opens the book.
		download.performClick();
		final Intent reader = CatalogServerFixture.waitFor(() -> shadowOf(page).getNextStartedActivity());
		// Resolving the intent checks which activity it would start, here the FBReader activity,
		// not merely that some intent was sent.
		assertEquals(FBReader.class.getName(), fixture.app.getPackageManager().resolveActivity(reader, 0).activityInfo.name);
		assertEquals(book.getId(), BookIntents.bookFromIntent(reader).getId());
	}

	@Test
	public void purchaseStaysUnpaid() throws Exception {
		final NetworkBookInfoActivity page = openPage("persuasion", "Persuasion");
		final MaterialButton buy = page.findViewById(R.id.buy_button);
		CatalogServerFixture.waitFor(() -> buy.isEnabled() && buy.hasOnClickListeners() ? true : null);
		buy.performClick();
		// the shop's checkout is offered, and its status is polled: unpaid
		assertTrue(CatalogServerFixture.waitFor(() -> ShadowDialog.getLatestDialog()).isShowing());
		// Waiting for at least two status answers from the server means the page has polled more
		// than once before the button's state is checked.
		CatalogServerFixture.waitFor(() -> CatalogPurchases.statusAnswers("persuasion") >= 2 ? true : null);
		assertEquals(page.getString(R.string.buy), buy.getText().toString());
		// An unpaid book keeps its Buy label and shows no download button, and no library entry
		// exists for its URI.
		assertEquals(View.GONE, page.findViewById(R.id.download_button).getVisibility());
		assertNull(LibraryClient.getInstance(fixture.app).getBookByUri(Uri.parse("https://catalog.example/books/persuasion.fb2")));
	}
}
