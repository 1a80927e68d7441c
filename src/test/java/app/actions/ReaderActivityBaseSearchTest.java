package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

import com.zenvovel.android.fbreader.FBReader;

/**
 * The reader's search field: a blank query is refused (nothing searched, nothing remembered); a
 * word is searched, its hits are marked, and it comes back as a suggestion.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityBaseSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void searchFindsHitsAndRemembersTheQuery() throws Exception {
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

        reader.findViewById(ViewIds.searchButton).performClick();
        SearchView search = (SearchView) reader.findViewById(ViewIds.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setQuery("   ", true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.hasPendingCursor());
        assertEquals(0, search.getSuggestionsAdapter().runQueryOnBackgroundThread(" ").getCount());

        search.setQuery("marta", true);
        waitFor(() -> view.hasPendingCursor() ? view : null);
        assertEquals(1, view.findTextPosition("marta"));
        android.database.Cursor suggestions = search.getSuggestionsAdapter().runQueryOnBackgroundThread("MAR");
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("marta", search.getSuggestionsAdapter().convertToString(suggestions).toString());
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
