package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.button.MaterialButton;

import app.zalnemex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.nativelib.network.Catalog;

import routes.ActivityRoute;

/** A book that the library lends (one copy): a signed-in reader borrows it from its page and it opens; a lent book with no copy free is reserved. */
@RunWith(RobolectricTestRunner.class)
public class CatalogBorrowTest extends CatalogServerFixture.ServerTest {
	private static final String ROOT = "https://catalog.example/api/v2/opds2";

	/** Signs in through the library screen, as "Sign in" sends it. */
	private void signIn() throws Exception {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app).putExtra("readino.sign.in", true);
		Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible();
		final Catalog catalog = Catalog.create(ROOT);
		CatalogServerFixture.waitFor(() -> catalog.isSignedIn() ? true : null);
	}

	/** Finds the title with the library's catalog search and taps it, as a user opens a book's page. */
	private ActivityController<NetworkBookInfoActivity> openPage(String query, String title) throws Exception {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app);
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.SEARCH, query));
		final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
		CatalogServerFixture.tap(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(library), title)));
		final Intent page = CatalogServerFixture.waitFor(() -> shadowOf(library).getNextStartedActivity());
		return Robolectric.buildActivity(NetworkBookInfoActivity.class, page).setup().visible();
	}

	/** Waits until the page (as it is shown again after a change) shows the borrow button with the text, and returns it when it takes a tap. */
	private static MaterialButton waitForButton(ActivityController<NetworkBookInfoActivity> page, int text, boolean tappable) throws Exception {
		return CatalogServerFixture.waitFor(() -> {
			final MaterialButton button = page.get().findViewById(R.id.borrow_button);
			return button.isShown() && page.get().getString(text).contentEquals(button.getText())
				&& button.hasOnClickListeners() == tappable ? button : null;
		});
	}

	@Test
	public void borrowPutsTheBookIntoTheLibraryAndReserveHoldsABusyOne() throws Exception {
		Files.write(new File(folder.getRoot(), "Riverside Library/emma.fb2.copies").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder.getRoot(), "Riverside Library/wolf.fb2.copies").toPath(), "0".getBytes(StandardCharsets.UTF_8));
		signIn();
		final ActivityController<NetworkBookInfoActivity> page = openPage("emma", "Emma");
		waitForButton(page, R.string.borrow, true).performClick();
		// the loan's book is downloaded into the library, and it opens
		final MaterialButton download = page.get().findViewById(R.id.download_button);
		CatalogServerFixture.waitFor(() -> page.get().getString(R.string.open).contentEquals(download.getText()) ? true : null);
		download.performClick();
		final Intent reader = CatalogServerFixture.waitFor(() -> shadowOf(page.get()).getNextStartedActivity());
		assertEquals("Emma", BookIntents.bookFromIntent(reader).getTitle());

		// a lent book with no copy free can only be reserved, and the code keeps it from being reserved again
		final ActivityController<NetworkBookInfoActivity> other = openPage("wolf", "The Sea Wolf");
		waitForButton(other, R.string.reserve, true).performClick();
		waitForButton(other, R.string.reserved, false);
	}
}
