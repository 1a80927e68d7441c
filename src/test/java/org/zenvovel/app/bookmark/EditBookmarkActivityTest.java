package org.zenvovel.app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import android.widget.EditText;

import app.actions.BookmarksActivity;
import app.actions.ViewIds;
import app.zalnemex.R;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;

import com.zenvovel.android.fbreader.FBReader;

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
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        File book = folder.newFile("ferry.fb2");
        Files.write(book.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>River Tales</book-title><lang>en</lang></title-info></description>"
                + "<body><section><title><p>The Ferry</p></title>"
                + "<p>The ferry crossed the river twice a day.</p><p>Old Marta sold apples on the landing.</p>"
                + "</section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));

        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        Intent readerIntent = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        FBReaderTextActivity reader = Robolectric.buildActivity(FBReaderTextActivity.class, readerIntent).setup().get();
        TextWidgetExt view = reader.getReaderView();
        waitFor(() -> view.getBook() != null && view.getDimmingValue() != null ? view : null);

        reader.findViewById(ViewIds.bookmarkButton).performClick();
        LibraryClient library = LibraryClient.getInstance(app);
        List<Bookmark> saved = waitFor(() -> {
            List<Bookmark> list = library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50));
            return list.isEmpty() ? null : list;
        });
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getText(), saved.get(0).getText().startsWith("The Ferry"));

        reader.findViewById(ViewIds.bookmarksButton).performClick();
        Intent listIntent = waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals(BookmarksActivity.class.getName(),
                app.getPackageManager().resolveActivity(listIntent, 0).activityInfo.name);

        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, listIntent).setup().get();
        ListView list = (ListView) bookmarks.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1 ? list : null);
        TextView text = (TextView) list.getChildAt(0).findViewById(ViewIds.bookmarkText);
        assertEquals(saved.get(0).getText(), text.getText().toString());

        list.getChildAt(0).performLongClick();
        Intent edit = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(EditBookmarkActivity.class.getName(),
                app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
        EditText field = (EditText) editor.findViewById(R.id.bookmark_text_edit);
        field.setText("Where the ferry lands");
        editor.findViewById(R.id.bookmark_save_button).performClick();

        ListView styles = (ListView) editor.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        int pick = styles.getAdapter().getCount() - 1;
        styles.performItemClick(styles.getChildAt(pick), pick, styles.getAdapter().getItemId(pick));
        int styleId = ((HighlightingStyle) styles.getAdapter().getItem(pick)).styleId;

        Bookmark stored = waitFor(() -> {
            Bookmark b = library.listBookmarksWithPositions(new BookmarkQuery(view.getBook(), 50)).get(0);
            return b.getStyleId() == styleId && "Where the ferry lands".equals(b.getText()) ? b : null;
        });
        assertEquals(saved.get(0).uid, stored.uid);
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        assertNotNull("timed out", null);
        return null;
    }
}
