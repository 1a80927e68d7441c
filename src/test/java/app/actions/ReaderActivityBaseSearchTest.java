/*
 * Runs queries through the reader's search field and checks the view's pending cursor, the
 * suggestions adapter and the popup message. A blank query must leave no cursor and no suggestion.
 * A found word is remembered and matched case-insensitively by prefix. The canal book checks the
 * page jump, and the last test uses the main looper's clock to time the not-found message.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.widget.TextWidgetExt;

/**
 * The reader's search field: a blank query is refused (nothing searched, nothing remembered); a
 * word is searched, its hits are marked, it comes back as a suggestion, and the reader shows the page of
 * its first hit; a word that is not found shows a message, and the same message shown again stays its full time.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityBaseSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void searchFindsHitsAndRemembersTheQuery() throws Exception {
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "ferry.fb2", ReaderFixture.FERRY_FB2);
        FBReaderTextActivity reader = fixture.activity;
        TextWidgetExt view = fixture.view;
        // The wait returns the dimming value itself, which ends the wait once it is non-null.
        ReaderFixture.waitFor(() -> view.getDimmingValue());

        reader.findViewById(ViewIds.searchButton).performClick();
        SearchView search = (SearchView) reader.findViewById(ViewIds.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The second argument submits the query, as the keyboard's search key would.
        search.setQuery("   ", true);
        // The looper is idled, real time passes for any background work, and the looper is idled
        // again, so a blank search that had started anyway would have set the cursor by now.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.hasPendingCursor());
        // An empty suggestion list for " " shows the blank query was not stored.
        assertEquals(0, search.getSuggestionsAdapter().runQueryOnBackgroundThread(" ").getCount());

        search.setQuery("marta", true);
        ReaderFixture.waitFor(() -> view.hasPendingCursor() ? view : null);
        assertEquals(1, view.findTextPosition("marta"));
        // An upper-case prefix still finds the stored word, so suggestions match
        // case-insensitively by prefix and return the query as it was typed.
        android.database.Cursor suggestions = search.getSuggestionsAdapter().runQueryOnBackgroundThread("MAR");
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("marta", search.getSuggestionsAdapter().convertToString(suggestions).toString());
    }

    @Test
    public void searchShowsThePageOfTheFirstHit() throws Exception {
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "canal.fb2", ReaderFixture.CANAL_FB2);
        String first = fixture.pageText();
        fixture.activity.findViewById(ViewIds.searchButton).performClick();
        ((SearchView) fixture.activity.findViewById(ViewIds.searchView)).setQuery("swallows", true);
        // A search that finds the word on another page changes the shown page; the wait returns
        // the new page's text.
        String shown = fixture.waitForPageOtherThan(first);
        assertTrue(shown, shown.contains("swallows"));
    }

    @Test
    public void aRepeatedNotFoundMessageStaysItsFullTime() throws Exception {
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "ferry.fb2", ReaderFixture.FERRY_FB2);
        fixture.activity.findViewById(ViewIds.searchButton).performClick();
        SearchView search = (SearchView) fixture.activity.findViewById(ViewIds.searchView);
        search.setQuery("zebra", true);
        // Waits until the popup helper reports a message shown, then keeps the popup view to watch
        // its visibility.
        View message = ReaderFixture.waitFor(() -> reader.PopupHelper.isShown(fixture.activity) ? fixture.activity.findViewById(app.zalnemex.R.id.reader_message_popup) : null);
        // 2000 ms is less than the 3 s the message is meant to stay, so it is still up when
        // closeOpenPanel hides it by hand.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        // the message is closed, and the same search shows it again for its own 3 seconds
        assertTrue(fixture.view.closeOpenPanel());
        ReaderFixture.waitFor(() -> message.getVisibility() == View.GONE ? message : null);
        search.setQuery("zebra", true);
        ReaderFixture.waitFor(() -> message.getVisibility() == View.VISIBLE ? message : null);
        // The timer must restart when the message is shown again. A timer left over from the first
        // showing would fire about 1000 ms after the re-show and fail this 1500 ms check. The
        // fresh one fires only after 1500 + 1600 = 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, message.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertEquals(View.GONE, message.getVisibility());
    }
}
