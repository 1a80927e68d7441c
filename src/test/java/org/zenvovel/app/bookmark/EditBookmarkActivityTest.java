/*
 * Opens the ferry book through ReaderFixture and adds a bookmark with the reader's bookmark
 * button. It then opens the bookmarks list and long-taps its one row to reach the editor, where it
 * edits the text and picks the last style in the style list. Each screen is built from the intent
 * the previous screen recorded. The library is polled until the stored bookmark carries both the
 * new text and the picked style while keeping its original uid.
 */
package org.zenvovel.app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.widget.EditText;

import app.actions.BookmarksActivity;
import app.actions.ViewIds;
import app.zalnemex.R;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;


/**
 * A long tap on a bookmark in the bookmarks screen opens its editor: the edited text is saved, and
 * a picked style becomes the bookmark's style.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBookmarkActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bookmarkTextAndStyleAreEdited() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderFixture fixture = ReaderFixture.open(folder.getRoot(), "ferry.fb2", ReaderFixture.FERRY_FB2);
        FBReaderTextActivity reader = fixture.activity;
        TextWidgetExt view = fixture.view;
        // waitFor needs a non-null value, so this holds until the view's dimming value has been
        // set.
        ReaderFixture.waitFor(() -> view.getDimmingValue());

        reader.findViewById(ViewIds.bookmarkButton).performClick();
        LibraryClient library = LibraryClient.getInstance(app);
        // The bookmark is saved asynchronously, so the query (limit 50) is repeated until it
        // returns a non-empty list.
        List<Bookmark> saved = ReaderFixture.waitFor(() -> {
            List<Bookmark> list = library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50));
            return list.isEmpty() ? null : list;
        });
        reader.findViewById(ViewIds.bookmarksButton).performClick();
        Intent listIntent = ReaderFixture.waitFor(() -> shadowOf(reader).getNextStartedActivity());
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, listIntent).setup().get();
        ListView list = (ListView) bookmarks.findViewById(android.R.id.list);
        // Waits for both the adapter count and a laid-out child, because getChildAt(0) below needs
        // a real row view.
        ReaderFixture.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1 ? list : null);

        list.getChildAt(0).performLongClick();
        Intent edit = shadowOf(bookmarks).getNextStartedActivity();
        // The long-click intent is checked by resolving it through the package manager, so it
        // passes whether it is explicit or implicit, as long as it resolves to
        // EditBookmarkActivity.
        assertEquals(EditBookmarkActivity.class.getName(),
                app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
        EditText field = (EditText) editor.findViewById(R.id.bookmark_text_edit);
        field.setText("Where the ferry lands");
        // The text is saved before a style is picked; the final wait requires both changes to be
        // stored.
        editor.findViewById(R.id.bookmark_save_button).performClick();

        ListView styles = (ListView) editor.findViewById(android.R.id.list);
        // Idling the main looper lays out the style list, so getChildAt(pick) returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the last item: with n styles in the adapter, the index is n - 1.
        int pick = styles.getAdapter().getCount() - 1;
        styles.performItemClick(styles.getChildAt(pick), pick, styles.getAdapter().getItemId(pick));
        int styleId = ((HighlightingStyle) styles.getAdapter().getItem(pick)).styleId;

        // get(0) is the only bookmark here; the lambda gives null until the stored copy has both
        // the picked style id and the new text.
        Bookmark stored = ReaderFixture.waitFor(() -> {
            Bookmark b = library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50)).get(0);
            return b.getStyleId() == styleId && "Where the ferry lands".equals(b.getText()) ? b : null;
        });
        // An equal uid shows that the editor changed the existing bookmark rather than adding a
        // new one.
        assertEquals(saved.get(0).uid, stored.uid);
    }
}
