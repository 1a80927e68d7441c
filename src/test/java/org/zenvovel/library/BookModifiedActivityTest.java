package org.zenvovel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.filesystem.UriFile;

/** The modified-file screen: linking the changed file to the existing book adds the file to that book. */
@RunWith(RobolectricTestRunner.class)
public class BookModifiedActivityTest {
    private static byte[] fb2(String text) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Jane</first-name><last-name>Austen</last-name></author>"
                + "<book-title>Emma</book-title><lang>en</lang></title-info></description>"
                + "<body><section><p>" + text + "</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void linkingTheChangedFileAddsItToTheExistingBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Books");
        folder.mkdirs();
        Files.write(new File(folder, "emma.fb2").toPath(), fb2("Once."));
        LibraryScanFixture.scanFolder(app, folder);
        LibraryClient client = LibraryClient.getInstance(app);
        Book emma = client.listBooksForQuery(BookQuery.create(BookMatcher.ALL, 1)).get(0);
        File changed = new File(app.getFilesDir(), "emma-edited.fb2");
        Files.write(changed.toPath(), fb2("Once, and again."));
        Book alternate = new Book(-1, "Emma", "en", null);
        alternate.addUri(Uri.fromFile(changed));

        Intent intent = new Intent(app, BookModifiedActivity.class);
        BookIntents.putBookInIntent(intent, emma);
        BookIntents.putBookInIntentKey(intent, "fbreader.alternate.book", alternate);
        BookModifiedActivity activity = Robolectric.buildActivity(BookModifiedActivity.class, intent).setup().get();
        ListView actions = activity.findViewById(android.R.id.list);
        assertEquals(LibraryEventSource.BookAction.CreateNewBook, actions.getAdapter().getItem(0));
        assertEquals(LibraryEventSource.BookAction.LinkExistingBook, actions.getAdapter().getItem(1));
        actions.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Book linked = client.getBookByFile(UriFile.createFileByUri(app, Uri.fromFile(changed)));
        assertEquals(emma.getId(), linked.getId());
        assertTrue(client.getBookById(emma.getId()).uris().contains(Uri.fromFile(changed)));
    }
}
