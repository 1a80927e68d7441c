/*
 * Writes a small FictionBook file with two titled sections into the app's files directory, gets
 * its Book record through the library client and hands it to a new TextDatabase. readModel is
 * retried while it throws BookLoadingInProgressException. Each paragraph of the model is flattened
 * to plain text, and the resulting list is used to check paragraph order, that the label for the
 * second section's id points to its title paragraph, that a search gives one hit, and that the TOC
 * entry for a body paragraph carries its chapter title.
 */
package org.zenvovel.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Book;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;

/** The text path: a library book handed to the text provider is read into paragraphs, labels and a TOC. */
@RunWith(RobolectricTestRunner.class)
public class TextModelTest {
    /**
     * Only TextElement pieces are kept, joined by single spaces, so other element kinds add
     * nothing; a paragraph with no text pieces gives the empty string.
     */
    private static String paragraphText(TextDatabase.BookText text, int index) {
        StringBuilder builder = new StringBuilder();
        for (TextDatabase.ParagraphElement element : text.readParagraph(index)) {
            if (element instanceof TextDatabase.TextElement) {
                builder.append(builder.length() > 0 ? " " : "").append(((TextDatabase.TextElement) element).text);
            }
        }
        return builder.toString();
    }

    @Test
    public void readsAnFb2BookIntoTheModelThatTheProviderServes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "wolf.fb2");
        // The id "two" on the second section is what readLabel("two") looks up further down.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><book-title>The Sea Wolf</book-title><lang>en</lang></title-info></description>"
                + "<body><section><title><p>Chapter One</p></title><p>It began at sea.</p><p>The fog came.</p></section>"
                + "<section id=\"two\"><title><p>Chapter Two</p></title><p>Wolf Larsen spoke.</p></section></body></FictionBook>")
                .getBytes(StandardCharsets.UTF_8));
        Book book = LibraryClient.getInstance(app).getBookByFile(UriFile.createFileByUri(app, Uri.fromFile(file)));
        assertEquals("The Sea Wolf", book.getTitle());

        TextDatabase database = new TextDatabase(app);
        database.storeBook(book);
        TextDatabase.BookText text = null;
        // The loop stops at the first model read or after 200 attempts; with 20 ms sleeps that
        // caps the wait near 4 s, and a null left after that fails at assertNotNull.
        for (int attempt = 0; attempt < 200 && text == null; attempt++) {
            try {
                text = database.readModel(null);
            } catch (BookLoadingInProgressException e) {
                Thread.sleep(20);
            }
        }
        assertNotNull(text);
        List<String> paragraphs = new ArrayList<>();
        for (int i = 0; i < text.size; i++) {
            paragraphs.add(paragraphText(text, i));
        }
        assertTrue(paragraphs.toString(), paragraphs.contains("Chapter One"));
        assertTrue(paragraphs.indexOf("It began at sea.") < paragraphs.indexOf("Wolf Larsen spoke."));
        // indexOf gives -1 for a missing paragraph, so the label must match the title paragraph of
        // section two exactly.
        assertEquals(paragraphs.indexOf("Chapter Two"), database.readLabel("two").paragraph);
        assertEquals(1, text.search("wolf larsen", true).size());
        // A body paragraph index, here the one of "Wolf Larsen spoke.", must resolve to the entry
        // of the chapter that contains it.
        assertEquals("Chapter Two", database.loadToc().getElement(paragraphs.indexOf("Wolf Larsen spoke.")).title);
    }
}
