/*
 * Drives the save-for-later flow for a catalog book on the fixture's local server. One library
 * screen is opened with a sign-in extra, and the test waits until the catalog reports itself
 * signed in. A second screen on the same catalog root then saves a book through its long-press
 * menu. The saved-books list, reached from the menu panel, removes the book again. The result is
 * checked outside the UI by loading the catalog's saved feed directly, and holdAndPickSave serves
 * both steps, returning the menu title so each step can assert which action was offered.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.nativelib.network.Catalog;

import routes.ActivityRoute;

/** A signed-in reader holds a catalog book, saves it for later, finds it in the saved books and removes it from there. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSaveForLaterTest extends CatalogServerFixture.ServerTest {
	/**
	 * Root of the catalog that every screen of this test opens; the saved feed checked at the end
	 * is this root plus "/saved".
	 */
	private static final String ROOT = "https://catalog.example/api/v2/opds2";

	/**
	 * Adds the catalog entry to the given intent just before building, so callers may first put
	 * extras of their own on it, as the sign-in step does.
	 */
	private LibraryActivity open(Intent intent) {
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.CATALOG, ROOT));
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
	}

	/** Holds the book's card and picks the menu's save item, whose title is returned. */
	private String holdAndPickSave(LibraryActivity activity, String title) throws Exception {
		// Taken before the long press so the wait below can tell the new menu apart from a popup
		// an earlier step left as the latest one.
		final PopupWindow before = shadowOf(fixture.app).getLatestPopupWindow();
		View card = CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(activity), title));
		// The text view is not the long-clickable view, so the climb goes up to the card that owns
		// the long press; such an ancestor must exist, since each parent is cast to View.
		while (!card.isLongClickable()) {
			card = (View) card.getParent();
		}
		card.performLongClick();
		// Yields only a popup that differs from the one seen before, exists and is showing, so
		// waitFor keeps retrying until the menu opens.
		final PopupWindow popup = CatalogServerFixture.waitFor(() -> {
			final PopupWindow latest = shadowOf(fixture.app).getLatestPopupWindow();
			return latest != before && latest != null && latest.isShowing() ? latest : null;
		});
		View list = popup.getContentView();
		// Descends through first children only, so the menu's ListView must lie on the first-child
		// chain of the popup's content.
		while (!(list instanceof ListView)) {
			list = ((ViewGroup) list).getChildAt(0);
		}
		String item = null;
		// Scans every entry without stopping, so if the save id appeared twice the last title
		// would win, and null is returned when it is absent.
		for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++) {
			final MenuItem entry = (MenuItem) ((ListView) list).getAdapter().getItem(i);
			item = entry.getItemId() == R.id.menu_entry_save ? entry.getTitle().toString() : item;
		}
		// The shared helper looks up the same id in the latest popup again and clicks its row.
		LibraryActivityTest.pickFromPopupMenu(activity, R.id.menu_entry_save);
		return item;
	}

	@Test
	public void savedBookIsListedAndRemoved() throws Exception {
		// This first screen only starts the sign-in through the extra; the wait then polls a fresh
		// Catalog on the same root until it reports signed in.
		open(ActivityRoute.LIBRARY.createIntent(fixture.app).putExtra("readino.sign.in", true));
		CatalogServerFixture.waitFor(() -> Catalog.create(ROOT).isSignedIn() ? true : null);
		final LibraryActivity catalog = open(ActivityRoute.LIBRARY.createIntent(fixture.app));
		// On the catalog screen this menu id is titled save_for_later; on the saved list the same
		// id reads remove_from_saved, as the later assert checks.
		assertEquals(catalog.getString(R.string.save_for_later), holdAndPickSave(catalog, "Emma"));
		CatalogServerFixture.waitFor(() -> catalog.getString(R.string.saved_for_later).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		// the menu panel's saved books list the book, whose menu now removes it
		catalog.findViewById(R.id.menu_button).performClick();
		// Waits until the panel shows the saved-books button before clicking it.
		CatalogServerFixture.waitFor(() -> catalog.findViewById(R.id.saved_books_button).isShown() ? true : null);
		catalog.findViewById(R.id.saved_books_button).performClick();
		// The click only records an activity start under Robolectric, so the recorded intent is
		// built into a new screen here.
		final LibraryActivity list = Robolectric.buildActivity(LibraryActivity.class, shadowOf(catalog).getNextStartedActivity()).setup().visible().get();
		// Returns Emma's view only while no "All books" text is shown, so the hold below happens
		// on the saved list's own content.
		CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(list), "All books") == null
				? CatalogServerFixture.findText(CatalogServerFixture.layout(list), "Emma") : null);
		assertEquals(catalog.getString(R.string.remove_from_saved), holdAndPickSave(list, "Emma"));
		CatalogServerFixture.waitFor(() -> catalog.getString(R.string.removed_from_saved).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		// Checks the server's state directly: a Catalog restored on the saved feed loads its
		// content, and an empty entry list shows the removal reached the server.
		final Catalog saved = Catalog.restore(ROOT, ROOT + "/saved");
		// A one-element array lets the anonymous callback set a flag that the lambda below can
		// read, since both need an effectively final variable.
		final boolean[] loaded = new boolean[1];
		saved.requestMoreContent(new Catalog.Callback() {
			@Override
			public void onSuccess() {
				loaded[0] = true;
			}

			@Override
			public void onFailure(org.zenvovel.nativelib.network.ErrorResponse error) {
			}
		});
		CatalogServerFixture.waitFor(() -> loaded[0] ? true : null);
		assertEquals(0, saved.getEntries().size());
	}
}
