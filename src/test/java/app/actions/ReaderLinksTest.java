/*
 * Clicks the reader's library and info buttons and runs the "shareBook" action, then checks each
 * started intent. Every intent must carry the open book: the library and info routes as a book
 * extra, the share as a title-and-author text inside a chooser.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.BookIntents;

import routes.ActivityRoute;

/** From the open book to the library, the book's info and the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void libraryInfoAndShareLeaveTheReaderWithTheBook() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(2));

        reader.activity.findViewById(ViewIds.libraryButton).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later call sees
        // only the activity started after it.
        Intent library = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(ActivityRoute.LIBRARY.action(), library.getAction());
        assertEquals("River Tales", BookIntents.bookFromIntent(library).getTitle());

        reader.activity.findViewById(ViewIds.bookInfoButton).performClick();
        Intent info = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(ActivityRoute.BOOK_INFO.action(), info.getAction());
        assertEquals("River Tales", BookIntents.bookFromIntent(info).getTitle());
        // The info screen is told it was opened from reading mode through this boolean extra.
        assertTrue(info.getBooleanExtra("fbreader.from.reading.mode", false));

        // run returns true when the registry knows the action name and has run it.
        assertTrue(reader.activity.actionRegistry.run("shareBook"));
        Intent chooser = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the book's title and author, separated by a newline.
        assertEquals("River Tales\nAnna Berg", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
