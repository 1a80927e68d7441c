/*
 * Drives the reader activity through a book fixture to check bookmarks from start to end. The
 * first test covers saving from the bookmark button and from the long-press selection menu, the
 * list screen's rows, and the VIEW intent a tapped row sends. The second test checks that a
 * bookmark taken on the second page, where a chapter starts, brings the reader back to that page
 * through the launcher. Saving and list loading run asynchronously, so each step polls through
 * ReaderFixture.waitFor; the lambdas return null until their condition holds.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;

import com.zenvovel.android.fbreader.FBReader;

import routes.ActivityRoute;

/**
 * The reader's bookmark button saves a bookmark of the page; the bookmarks button lists it in the
 * bookmarks screen with its page number, as a word bookmarked on that page, and a tap there opens the
 * book at it through the launcher; a bookmark of a page that starts a chapter holds that page's words
 * and opens at that page.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    /**
     * Each test gets its own directory, and the fixture writes its book file into it, so no
     * library state is shared between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bookmarkIsSavedListedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "ferry.fb2", ReaderFixture.FERRY_FB2);
        FBReaderTextActivity reader = fixture.activity;
        TextWidgetExt view = fixture.view;
        // The buttons are clicked only after the view reports a dimming value; until then the
        // lambda returns null and the wait keeps polling.
        ReaderFixture.waitFor(() -> view.getDimmingValue() != null ? view : null);

        // The bookmark is stored asynchronously, so the library is polled below instead of being
        // read once right after the click.
        reader.findViewById(ViewIds.bookmarkButton).performClick();
        LibraryClient library = LibraryClient.getInstance(app);
        List<Bookmark> saved = ReaderFixture.waitFor(() -> {
            // A new query is built on each poll, so every attempt reads the library as it is at
            // that moment.
            List<Bookmark> list = library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50));
            return list.isEmpty() ? null : list;
        });
        assertEquals(1, saved.size());
        // The bookmark text is also the assertion message, so a failure shows what was actually
        // saved.
        assertTrue(saved.get(0).getText(), saved.get(0).getText().startsWith("The Ferry"));

        // A word of a later paragraph of the page, bookmarked from the selection menu, is on the same page.
        fixture.drawFrame();
        // Picks a word in a paragraph after the one the first bookmark starts at. With one
        // bookmark at paragraph 0, only hits in paragraph 1 or later qualify, which gives a
        // different second bookmark that still lies on the page.
        android.graphics.Point word = fixture.findElement(hit -> hit.range.paragraphIndex > saved.get(0).getPositionIndex());
        long down = android.os.SystemClock.uptimeMillis();
        // A long press is built by hand: DOWN, then the main looper advanced 1000 ms so the press
        // timeout fires, then UP stamped at down + 1000 at the same point.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, word.x, word.y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1000, android.view.MotionEvent.ACTION_UP, word.x, word.y, 0));
        ReaderFixture.idle();
        // The selection menu lives in a window other than the activity's, so its button is looked
        // up across windows.
        ReaderFixture.findInWindows(infoview.InfoViewIds.secondaryButton).performClick();
        // Waits until the library holds two bookmarks; saved is only the non-null value that ends
        // the wait.
        ReaderFixture.waitFor(() -> library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50)).size() == 2 ? saved : null);

        reader.findViewById(ViewIds.bookmarksButton).performClick();
        // The bookmarks button starts an activity whose intent is resolved through the package
        // manager, which checks that the routing lands on the list screen.
        Intent listIntent = ReaderFixture.waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals(BookmarksActivity.class.getName(),
                app.getPackageManager().resolveActivity(listIntent, 0).activityInfo.name);

        // The list screen is built from the exact intent the reader sent, so it gets the same
        // book.
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, listIntent).setup().get();
        ListView list = (ListView) bookmarks.findViewById(android.R.id.list);
        // Both the adapter count and the child count must reach 2: data loads first and rows are
        // laid out later, and getChildAt needs the laid-out rows.
        ReaderFixture.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2 ? list : null);
        TextView text = (TextView) list.getChildAt(0).findViewById(ViewIds.bookmarkText);
        assertEquals(saved.get(0).getText(), text.getText().toString());
        // Both bookmarks sit on the first page, so each row shows page "1".
        for (int row = 0; row < 2; row++) {
            assertEquals("1", ((TextView) list.getChildAt(row).findViewById(ViewIds.bookmarkIndex)).getText().toString());
        }

        // Tapping a row must send a VIEW intent that carries the row's bookmark uid, resolve to
        // the launcher, and finish the list screen.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(ActivityRoute.VIEW.action(), open.getAction());
        assertEquals(saved.get(0).uid, BookIntents.bookmarkFromIntent(open).uid);
        assertEquals(FBReader.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertTrue(bookmarks.isFinishing());
    }

    @Test
    public void bookmarkAtAChapterStartHoldsItsWordsAndOpensAtItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "canal.fb2", ReaderFixture.CANAL_FB2);
        // The first page's text is kept as the reference for both page turns below.
        String first = fixture.pageText();
        int middle = fixture.view.getHeight() / 2;
        // A tap at 90 % of the width, halfway down the view, turns forward; waitForPageOtherThan
        // returns the text of the new page.
        fixture.tap(fixture.view.getWidth() * 9 / 10, middle);
        String second = fixture.waitForPageOtherThan(first);

        fixture.activity.findViewById(ViewIds.bookmarkButton).performClick();
        LibraryClient library = LibraryClient.getInstance(app);
        Bookmark saved = ReaderFixture.waitFor(() -> {
            List<Bookmark> list = library.listBookmarksWithPositions(new BookmarkQuery(fixture.view.getBook(), 50));
            return list.isEmpty() ? null : list.get(0);
        });
        // The second page starts the chapter, so the bookmark text starts with that chapter's
        // first word.
        assertTrue(saved.getText(), saved.getText().startsWith("Bridge"));

        // A tap at 10 % of the width turns back; the first page's text must come back exactly.
        fixture.tap(fixture.view.getWidth() / 10, middle);
        assertEquals(first, fixture.waitForPageOtherThan(second));
        // Builds the same kind of intent the bookmarks list sends: the VIEW action with the book
        // and the bookmark attached.
        Intent open = new Intent(ActivityRoute.VIEW.action());
        BookIntents.putBookInIntent(open, fixture.view.getBook());
        BookIntents.putBookmarkInIntent(open, saved);
        FBReader launcher = Robolectric.buildActivity(FBReader.class, open.setClass(app, FBReader.class)).setup().get();
        // The launcher forwards to the reader; the reader is paused, given that forwarded intent
        // as a new intent, and resumed, as a running reader would be.
        fixture.controller.pause().newIntent(ReaderFixture.waitFor(() -> shadowOf(launcher).getNextStartedActivity())).resume();
        // After the jump the reader shows the second page again, not the first one it was on.
        assertEquals(second, fixture.waitForPageOtherThan(first));
    }
}
