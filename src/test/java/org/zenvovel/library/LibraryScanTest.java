/*
 * Checks the scan that fills the library: a folder gets one file of each book format plus one
 * non-book file, the books-folder setting points at it, and LibraryScanningService runs under
 * Robolectric until it stops. LibraryClient is then asked for the books, authors and series found,
 * and for the book of a file and of an id. The service start is checked first as a recorded intent
 * and then run by hand, because Robolectric only records started services.
 */
package org.zenvovel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.files.BookFolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Author;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.filesystem.UriFile;

/** The library job: a scan of the book folders fills the library that LibraryClient queries. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
    /**
     * Builds a minimal FictionBook 2 document with one author and one paragraph. The sequence
     * element is written only when sequence is not null, so number has no effect otherwise; for
     * example ("White Fang", "Jack", "London", null, 0) gives a book with no series.
     */
    private static String fb2(String title, String first, String last, String sequence, int number) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<genre>adventure</genre><author><first-name>" + first + "</first-name><last-name>" + last
                + "</last-name></author><book-title>" + title + "</book-title><lang>en</lang>"
                + (sequence != null ? "<sequence name=\"" + sequence + "\" number=\"" + number + "\"/>" : "")
                + "</title-info></description><body><section><p>It began at sea.</p></section></body></FictionBook>";
    }

    /**
     * Writes a zip from {name, content} pairs, in array order, with each content encoded as UTF-8.
     * Closing the stream through try-with-resources completes the archive.
     */
    private static void zip(File file, String[][] entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /**
     * Fills <files dir>/Books and returns it; an existing folder is reused. It holds four files
     * the test expects as books (txt, fb2, epub, and fb2 inside a zip) and eight raw bytes with an
     * unknown extension that the scan must leave out.
     */
    private static File booksFolder(Application app) throws IOException {
        File folder = new File(app.getFilesDir(), "Books");
        folder.mkdirs();
        Files.write(new File(folder, "moby.txt").toPath(), "Call me Ishmael.\nSome years ago.\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "wolf.fb2").toPath(), fb2("The Sea Wolf", "Jack", "London", "Sea Tales", 2).getBytes(StandardCharsets.UTF_8));
        // The container points at OEBPS/content.opf, whose metadata gives the title, the author
        // and a calibre:series entry that the test expects as the series Pirates.
        zip(new File(folder, "island.epub"), new String[][]{
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                        + "<dc:title>Treasure Island</dc:title><dc:creator opf:role=\"aut\">Robert Louis Stevenson</dc:creator>"
                        + "<dc:language>en</dc:language><meta name=\"calibre:series\" content=\"Pirates\"/></metadata>"
                        + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
                {"OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Squire Trelawney.</p></body></html>"}});
        zip(new File(folder, "fang.zip"), new String[][]{{"fang.fb2", fb2("White Fang", "Jack", "London", null, 0)}});
        Files.write(new File(folder, "notes.bin").toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        return folder;
    }

    @Test
    public void scanFillsTheLibraryWithTheBooksOfTheFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = booksFolder(app);
        BookFolders.getInstance(app).getBooksPathSetting().setList(Collections.singletonList(Uri.fromFile(folder).toString()));

        // tryStartScan must report a start. The recorded intent is fetched and its target class
        // checked before the service is built and given a start command.
        assertTrue(LibraryScanningService.tryStartScan(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LibraryScanningService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LibraryScanningService.class, started).create().startCommand(0, 1);
        // Polls for at most 20 s while the service reports running. Each round idles the main
        // looper so work posted to it can run. On timeout the loop just ends, and the assertions
        // below show what was found.
        for (long end = System.currentTimeMillis() + 20000; LibraryScanningService.isRunning() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        LibraryClient client = LibraryClient.getInstance(app);
        TreeSet<String> titles = new TreeSet<>();
        // A limit of 10 is above the four expected books, so every scanned book is listed. Each
        // becomes "title / authors" in a TreeSet so the order is fixed.
        for (Book book : client.listBooksForQuery(BookQuery.create(BookMatcher.ALL, 10))) {
            List<String> names = new ArrayList<>();
            for (Author author : book.authors()) {
                names.add(author.name);
            }
            titles.add(book.getTitle() + " / " + String.join(", ", names));
        }
        assertEquals(titles.toString(), 4, client.getBooksCount());
        // String order puts lowercase "moby" after the capitalised titles. The text book has no
        // authors and is named after its file, so it joins to "moby / ".
        assertEquals("[The Sea Wolf / Jack London, Treasure Island / Robert Louis Stevenson, White Fang / Jack London, moby / ]",
                titles.toString());

        List<String> authors = new ArrayList<>();
        for (Author author : client.listAuthors(null)) {
            authors.add(author.name);
        }
        // The test does not rely on the order listAuthors returns, hence the sort. Jack London is
        // expected once although two books name him.
        Collections.sort(authors);
        assertEquals("[Jack London, Robert Louis Stevenson]", authors.toString());
        assertEquals("[Pirates, Sea Tales]", new TreeSet<>(client.listSeries()).toString());

        // The book found by its file URI must lead back to the same title through its id. The
        // non-book file must have no entry.
        Book wolf = client.getBookByFile(UriFile.createFileByUri(app, Uri.fromFile(new File(folder, "wolf.fb2"))));
        assertNotNull(wolf);
        assertEquals(wolf.getTitle(), client.getBookById(wolf.getId()).getTitle());
        assertNull(client.getBookByFile(UriFile.createFileByUri(app, Uri.fromFile(new File(folder, "notes.bin")))));
    }
}
