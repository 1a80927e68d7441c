package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.update.LibraryStart;
import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zenvovel.common.NavigationHistory;

import routes.ActivityRoute;

/** The library screen opened on the server's catalog shows its feed; "Show all" and paging list all its books; Home opens it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogPageTest extends CatalogServerFixture.ServerTest {
	private static final String[] TITLES = { "The Sea Wolf", "White Fang", "Emma", "Persuasion" };

	private static int shownTitles(LibraryActivity activity) {
		int shown = 0;
		for (String title : TITLES) {
			if (CatalogServerFixture.findText(CatalogServerFixture.layout(activity), title) != null) {
				shown++;
			}
		}
		return shown;
	}

	@Test
	public void feedListsItsBooksOverTwoPages() throws Exception {
		final Intent intent = ActivityRoute.LIBRARY.createIntent(fixture.app);
		NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.CATALOG, "https://catalog.example/api/v2/opds2"));
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
		// the catalog's first page: a group of one page of books, with its "Show all" link
		final String showAll = activity.getString(R.string.shelf_show_all);
		CatalogServerFixture.waitFor(() -> shownTitles(activity) == 3 ? true : null);
		CatalogServerFixture.tap(CatalogServerFixture.findText(CatalogServerFixture.layout(activity), showAll));
		// the full list: its first page, and its second when the end of the list is reached
		CatalogServerFixture.waitFor(() -> shownTitles(activity) == TITLES.length ? true : null);
		assertEquals(null, CatalogServerFixture.findText(CatalogServerFixture.layout(activity), showAll));
	}

	@Test
	public void homeShowsTheHomeCatalogsBooksAndABooksPage() throws Exception {
		final ActivityController<Activity> library = LibraryStart.library();
		library.get().findViewById(R.id.menu_button).performClick();
		library.get().findViewById(R.id.home_button).performClick();
		library.newIntent(shadowOf(library.get()).getNextStartedActivity());
		CatalogServerFixture.tap(CatalogServerFixture.waitFor(() -> CatalogServerFixture.findText(CatalogServerFixture.layout(library.get()), "Emma")));
		final Intent page = CatalogServerFixture.waitFor(() -> shadowOf(library.get()).getNextStartedActivity());
		final NetworkBookInfoActivity info = Robolectric.buildActivity(NetworkBookInfoActivity.class, page).setup().visible().get();
		assertNotNull(CatalogServerFixture.findText(CatalogServerFixture.layout(info), "Emma by Jane Austen"));
	}
}
