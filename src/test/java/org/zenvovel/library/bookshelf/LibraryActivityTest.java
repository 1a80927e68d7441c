/*
 * Tests the library screen against books scanned from local files, without the catalog server.
 * Before each test, three FB2 files are written into a Books folder in the app's files directory
 * and scanned, and the library must then hold exactly three books. The library outlasts a single
 * test, so a test that changes a book sets it back. Shelves are opened through LIBRARY intents
 * carrying a SHELF navigation entry. shownTitles lays the grid out on a fixed 1080 by 4000 surface
 * and polls until the expected number of distinct texts appears. The popup helpers are static, so
 * other tests, such as the catalog save test, can pick menu items by id.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.zalnemex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanFixture;
import org.zenvovel.library.LibraryScanningService;

import routes.ActivityRoute;

/** The library screen lists the scanned books on its shelves, finds them by search and opens them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private Application app;

    /**
     * Builds a minimal FB2 document with one author, a title and a one-paragraph body.
     */
    private static String fb2(String title, String first, String last) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>" + first + "</first-name><last-name>" + last + "</last-name></author>"
                + "<book-title>" + title + "</book-title><lang>en</lang></title-info></description>"
                + "<body><section><p>Once.</p></section></body></FictionBook>";
    }

    /**
     * The count assert makes each test start from exactly these three books; any book left over by
     * another test fails here.
     */
    @Before
    public void scanBooks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Books");
        folder.mkdirs();
        Files.write(new File(folder, "wolf.fb2").toPath(), fb2("The Sea Wolf", "Jack", "London").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "fang.fb2").toPath(), fb2("White Fang", "Jack", "London").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "emma.fb2").toPath(), fb2("Emma", "Jane", "Austen").getBytes(StandardCharsets.UTF_8));
        LibraryScanFixture.scanFolder(app, folder);
        assertEquals(3, LibraryClient.getInstance(app).getBooksCount());
    }

    /**
     * The key selects the shelf; the forms used below are allTitles, favorites, label: and author:
     * keys.
     */
    private Intent shelfIntent(String key) {
        Intent intent = ActivityRoute.LIBRARY.createIntent(app);
        NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.SHELF, key));
        return intent;
    }

    private LibraryActivity openShelf(String key) {
        return Robolectric.buildActivity(LibraryActivity.class, shelfIntent(key)).setup().visible().get();
    }

    /** Titles shown in the grid (cover titles), once the shelf has loaded the expected number. */
    static TreeSet<String> shownTitles(LibraryActivity activity, int count) throws InterruptedException {
        // Cover titles suit the covers view; list rows use other ids, hence the overload with an
        // explicit id.
        return shownTitles(activity, count, R.id.bks_cover_title);
    }

    /**
     * Polls until the set holds exactly count texts. As a set it counts each text once, so two
     * books by one author give one subtitle, which the list test relies on.
     */
    static TreeSet<String> shownTitles(LibraryActivity activity, int count, int titleId) throws InterruptedException {
        return waitFor(() -> {
            LibraryGridView grid = activity.getGridView();
            // The grid is measured and laid out on every poll, so newly bound rows become children
            // before their texts are read.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 4000);
            TreeSet<String> titles = new TreeSet<>();
            addTitles(grid, titleId, titles);
            // Null tells waitFor to try again; whether an unmet count ends the wait is up to
            // waitFor.
            return titles.size() == count ? titles : null;
        });
    }

    /** The texts of the views with this id in the view, a search's group rows holding several. */
    private static void addTitles(View view, int titleId, TreeSet<String> titles) {
        // Casts to TextView, so every view carrying this id must be a TextView.
        if (view.getId() == titleId) {
            titles.add(((TextView) view).getText().toString());
        }
        // Recurses into every child, so titles nested inside a search's group rows are collected
        // too.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            addTitles(((android.view.ViewGroup) view).getChildAt(i), titleId, titles);
        }
    }

    @Test
    public void allTitlesShelfListsTheScannedBooks() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        // TreeSet sorts the titles, giving a fixed string whatever the grid order.
        assertEquals("[Emma, The Sea Wolf, White Fang]", shownTitles(activity, 3).toString());
    }

    @Test
    public void listViewShowsTheShelfAsRowsWithAuthors() throws Exception {
        // Switches the view type before the screen is built, so the shelf opens as rows with card
        // title and subtitle ids.
        AppComponent.get(app).viewType.setValue(AppComponent.ShelfViewType.list);
        try {
            LibraryActivity activity = openShelf("allTitles");
            assertEquals("[Emma, The Sea Wolf, White Fang]", shownTitles(activity, 3, R.id.bks_card_title).toString());
            // Three books but only two authors: the two Jack London rows merge into one entry of
            // the set.
            assertEquals("[Jack London, Jane Austen]", shownTitles(activity, 2, R.id.bks_card_subtitle).toString());
        } finally {
            // the options live in a process-wide object that outlasts this test's application
            AppComponent.get(app).viewType.setValue(AppComponent.ShelfViewType.covers);
        }
    }

    @Test
    public void searchFindsBooksByTitleAndByAuthor() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        shownTitles(activity, 3);
        SearchView search = activity.findViewById(R.id.search_view);
        // Submitting "fang" narrows the grid to the one matching title.
        search.setQuery("fang", true);
        assertEquals("[White Fang]", shownTitles(activity, 1).toString());
        // a change to the found book (a label, a download) updates its row and adds no second one
        int rows = activity.getGridView().getAdapter().getItemCount();
        LibraryClient client = LibraryClient.getInstance(app);
        Book fang = client.listBooksForQuery(org.zenvovel.book.BookQuery.create(org.zenvovel.book.BookMatcher.ALL, 10)).stream()
                .filter(book -> book.getTitle().equals("White Fang")).findFirst().get();
        // Saving a new label is a change to a book that the open search currently shows.
        fang.addNewLabel("custom_Found");
        client.saveBook(fang);
        // Each round sleeps 20 ms of real time and advances the main looper by 100 ms, giving
        // background work and posted UI updates time to run.
        for (int i = 0; i < 10; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // An unchanged count means the update replaced the book's row rather than adding a second
        // one.
        assertEquals(rows, activity.getGridView().getAdapter().getItemCount());
        // the library is shared by this class's tests
        fang.removeLabel("custom_Found");
        client.saveBook(fang);
        // No title contains "london", so the two results come from the author match.
        search.setQuery("london", true);
        assertEquals("[The Sea Wolf, White Fang]", shownTitles(activity, 2).toString());
    }

    @Test
    public void emptySearchReturnsToTheRecentlyOpenedShelf() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        shownTitles(activity, 3);
        SearchView search = activity.findViewById(R.id.search_view);
        search.setQuery("fang", true);
        shownTitles(activity, 1);
        // nothing was opened yet, so the shelf the empty query goes back to is empty
        search.setQuery("", true);
        // The empty query leaves no rows at all, checked both by the shown titles and by the
        // adapter's count.
        assertEquals("[]", shownTitles(activity, 0).toString());
        assertEquals(0, activity.getGridView().getAdapter().getItemCount());
    }

    @Test
    public void scanButtonStartsTheScanAndExitButtonLeaves() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        activity.findViewById(R.id.scan_button).performClick();
        // Under Robolectric the service start is only recorded, so this checks which service was
        // asked for without running a scan.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(LibraryScanningService.class.getName(), scan.getComponent().getClassName());
        activity.findViewById(R.id.exit_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterASearchReturnsToTheShelf() throws Exception {
        // The controller is kept so the back intent can be delivered to this same activity.
        org.robolectric.android.controller.ActivityController<LibraryActivity> controller = Robolectric.buildActivity(
                LibraryActivity.class, shelfIntent("allTitles")).setup().visible();
        LibraryActivity activity = controller.get();
        shownTitles(activity, 3);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("emma", true);
        shownTitles(activity, 1);
        // Back after a search starts the library again rather than finishing, as the recorded
        // intent and the final isFinishing check show.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());
        // newIntent hands the recorded intent to the existing activity, which must then show the
        // full shelf again.
        controller.newIntent(back);
        assertEquals("[Emma, The Sea Wolf, White Fang]", shownTitles(activity, 3).toString());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void tapOnACoverOpensTheBookInTheReader() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        shownTitles(activity, 3);
        // The click goes to the card that coverCard returns, not to the title text.
        coverCard(activity, "Emma").performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertNotNull(reader);
        // The started intent carries the book, read back through BookIntents, and the library
        // finishes after opening it.
        Book book = BookIntents.bookFromIntent(reader);
        assertEquals("Emma", book.getTitle());
        assertTrue(activity.isFinishing());
    }

    /** Long-presses the cover of the title and picks the menu item (by id) in the popup that opens. */
    static void pickFromContextMenu(LibraryActivity activity, String title, int... itemIds) throws Exception {
        // Each id is picked in turn from the latest popup, so one call can follow a menu item with
        // a choice in the popup it opens. The looper is idled before each pick, so each popup is
        // up before it is searched.
        View card = coverCard(activity, title);
        card.performLongClick();
        for (int itemId : itemIds) {
            shadowOf(Looper.getMainLooper()).idle();
            pickFromPopupMenu(activity, itemId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the open popup menu (the start command's "pick" step too). */
    public static void pickFromPopupMenu(android.app.Activity activity, int itemId) {
        // Uses the application's latest popup, so the wanted menu must be the most recently shown
        // popup.
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        android.widget.ListAdapter adapter = list.getAdapter();
        int position = -1;
        // Rows that are not MenuItems are skipped, and if an id repeats, the last matching row
        // wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                position = i;
            }
        }
        // Fails with the missing id in the message instead of clicking position -1.
        assertTrue("menu item " + itemId, position >= 0);
        // Clicking through the list runs its item-click listener as a tap would, with the position
        // also passed as the row id.
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static View coverCard(LibraryActivity activity, String title) {
        LibraryGridView grid = activity.getGridView();
        // Only the grid's current children are searched, so the title must be among the rows laid
        // out by a prior shownTitles call.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.bks_cover_title);
            if (text != null && title.contentEquals(text.getText())) {
                // Returns the card, the view these tests click and long-press, rather than its
                // title text.
                return grid.getChildAt(i).findViewById(R.id.bks_cover_card);
            }
        }
        throw new AssertionError("no cover of " + title);
    }

    @Test
    public void favouriteFromTheContextMenuGivesTheFavouritesShelf() throws Exception {
        LibraryActivity activity = openShelf("allTitles");
        shownTitles(activity, 3);
        // A fresh screen on the favorites shelf must then list only Emma.
        pickFromContextMenu(activity, "Emma", R.id.menu_add_to_favorites);
        assertEquals("[Emma]", shownTitles(openShelf("favorites"), 1).toString());
    }

    @Test
    public void labelAddedToABookGivesItsShelf() throws Exception {
        // White Fang gets the label directly first. Picking id 0 in Emma's label menu then gives
        // Emma that same label, as the final shelf of both books shows.
        LibraryClient client = LibraryClient.getInstance(app);
        for (Book book : client.listBooksForQuery(org.zenvovel.book.BookQuery.create(org.zenvovel.book.BookMatcher.ALL, 10))) {
            if (book.getTitle().equals("White Fang")) {
                book.addNewLabel("custom_Wolves");
                client.saveBook(book);
            }
        }
        LibraryActivity activity = openShelf("allTitles");
        shownTitles(activity, 3);
        pickFromContextMenu(activity, "Emma", R.id.menu_add_label, 0);
        assertEquals("[Emma, White Fang]", shownTitles(openShelf("label:custom_Wolves"), 2).toString());
    }

    @Test
    public void authorShelfListsTheBooksOfTheAuthor() throws Exception {
        // Only Jack London's two books belong on this author shelf; Emma is left out.
        assertEquals("[The Sea Wolf, White Fang]", shownTitles(openShelf("author:Jack London:london jack"), 2).toString());
    }
}
