/*
 * Checks the library's search against the fixture's catalog, whose group is shown as "Riverside
 * Library". The search helper builds a library screen on a SEARCH navigation entry, while one test
 * types into the search field of the started library instead. The tests check that a matching
 * title appears and a non-matching book is absent. They also check that a query with no match
 * shows the nothing-found text inside the catalog's group. Tapping a result records a start of the
 * book-info screen, whose layout is checked for title, author, format and the combined title line.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.update.LibraryStart;
import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zenvovel.common.NavigationHistory;

import routes.ActivityRoute;

/** A search of the library with its catalogs (the library's search field, a book page's search) finds the catalog's books by title; a tap opens a book's page with the feed's data. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSearchTest extends CatalogServerFixture.ServerTest {
	/**
	 * Opens a library screen whose navigation entry is a search for the query, so results load
	 * without using the search field.
	 */
	private LibraryActivity search(String query) {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app);
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.SEARCH, query));
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
	}

	@Test
	public void catalogSearchFindsTheBookByTitle() throws Exception {
		final LibraryActivity activity = search("fang");
		// Results arrive asynchronously, so only this first lookup waits; the lookups after it run
		// on the already loaded layout.
		assertNotNull(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "White Fang")));
		assertNotNull(CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "Riverside Library"));
		// The Sea Wolf is served by the same catalog, so its absence shows the results are
		// filtered by the query.
		assertNull(CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "The Sea Wolf"));
	}

	@Test
	public void searchFieldListsTheCatalogsBookUnderItsGroup() throws Exception {
		final ActivityController<Activity> library = LibraryStart.library();
		final LibraryActivity activity = (LibraryActivity) library.get();
		// The search button is clicked before the query is set; the second argument true submits
		// it, which starts the library-wide search.
		activity.findViewById(R.id.search_button).performClick();
		((SearchView) activity.findViewById(R.id.search_view)).setQuery("fang", true);
		// A row counts only once it also holds White Fang, so the wait also covers the row's books
		// arriving after its heading.
		final View group = CatalogServerFixture.waitFor(() -> {
			final View catalog = CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "Riverside Library");
			// Two parents up from the heading is taken as the whole group row; a different nesting
			// of the row would make the book lookup miss.
			final View row = catalog != null ? (View) catalog.getParent().getParent() : null;
			return row != null && CatalogServerFixture.findText(row, "White Fang") != null ? row : null;
		});
		// "Show all" on the catalog's group opens the catalog's results
		CatalogServerFixture.tap(CatalogServerFixture.findText(group, activity.getString(R.string.shelf_show_all)));
		// The show-all tap only records an activity start; handing that intent back to the same
		// activity as a new intent switches the screen to the catalog's results.
		library.newIntent(shadowOf(activity).getNextStartedActivity());
		assertNotNull(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "White Fang")));
		// The catalog's own result list has no group heading, which tells it apart from the
		// grouped search.
		assertNull(CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "Riverside Library"));
	}

	@Test
	public void searchThatFindsNothingSaysSoUnderTheCatalog() throws Exception {
		final LibraryActivity activity = search("zebra");
		// Strings.nothingFound is the resource id of the text expected when nothing matches.
		final String nothing = activity.getString(Strings.nothingFound);
		// Passes only when the nothing-found text lies inside the catalog's group row, not
		// anywhere else on the screen.
		CatalogServerFixture.waitFor(() -> {
			final View catalog = CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "Riverside Library");
			return catalog != null && CatalogServerFixture.findText((View) catalog.getParent().getParent(), nothing) != null ? true : null;
		});
	}

	@Test
	public void bookPageShowsTheFeedsData() throws Exception {
		final LibraryActivity activity = search("fang");
		CatalogServerFixture.tap(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(activity), "White Fang")));
		// The tap starts the book page through an intent that Robolectric records; waitFor retries
		// until one is recorded.
		final Intent page = CatalogServerFixture.waitFor(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(NetworkBookInfoActivity.class.getName(), page.getComponent().getClassName());
		// The recorded intent is built into the book-info screen here, so the assertions run
		// against a screen made from exactly that intent.
		final NetworkBookInfoActivity info = Robolectric.buildActivity(NetworkBookInfoActivity.class, page).setup().visible().get();
		final View screen = CatalogServerFixture.layout(info);
		assertNotNull(CatalogServerFixture.findText(screen, "White Fang"));
		assertNotNull(CatalogServerFixture.findText(screen, "Jack London"));
		// FB2 is the format of every book the fixture serves.
		assertNotNull(CatalogServerFixture.findText(screen, "FB2"));
		assertNotNull(CatalogServerFixture.findText(screen, "White Fang by Jack London"));
	}
}
