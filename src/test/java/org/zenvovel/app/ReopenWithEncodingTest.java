/*
 * Writes a plain-text book in windows-1251, opens it through ReaderFixture, and checks the opening
 * text. It then stores koi8-r as the book's encoding in the library and waits until the reader
 * shows different page text. The new text must match the file's bytes decoded as koi8-r, and the
 * open book must report the new encoding.
 */
package org.zenvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;

/** When the library records another encoding for the open book, the reader opens it again in that encoding. */
@RunWith(RobolectricTestRunner.class)
public class ReopenWithEncodingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anEncodingChangeReopensTheBook() throws Exception {
        File book = folder.newFile("ferry.txt");
        byte[] bytes = "Паром пересекал реку дважды в день.\n".getBytes(Charset.forName("windows-1251"));
        Files.write(book.toPath(), bytes);
        ReaderFixture reader = ReaderFixture.open(book);
        String before = reader.pageText();
        assertTrue(before, before.startsWith("Паром пересекал реку"));

        // Reads the book back from the library by id and saves it with the new encoding; the
        // reader learns of the change only through the library.
        Book stored = LibraryClient.getInstance(reader.activity).getBookById(reader.view.getBook().getId());
        stored.setEncoding("koi8-r");
        LibraryClient.getInstance(reader.activity).saveBook(stored);
        String after = reader.waitForPageOtherThan(before);
        String asKoi8 = new String(bytes, Charset.forName("koi8-r"));
        // Only the first 10 characters of the new page text have to be a prefix of the koi8-r
        // decoding; the message shows both strings on failure.
        assertTrue(after + " / " + asKoi8, asKoi8.startsWith(after.substring(0, 10)));
        assertEquals("koi8-r", reader.view.getBook().getEncoding());
    }
}
