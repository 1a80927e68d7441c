/*
 * Sends an ACTION_VIEW intent for a small FB2 file to the FBReader launcher and checks that the
 * launcher starts FBReaderTextActivity. It then builds that reader from the recorded intent and
 * checks the book title and the text that opens the first page. Robolectric only records the
 * intents that activities start, so the test builds each next activity itself from the intent the
 * previous one recorded.
 */
package com.zenvovel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.zenvovel.book.Bookmark;

/** The launcher, given a book file as a file manager sends it, opens it in the text reader at its first page. */
@RunWith(RobolectricTestRunner.class)
public class FBReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void viewIntentOpensTheBookAtItsFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an external storage directory and grants the same two permissions that
        // ReaderFixture.open grants, before the launcher is built.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        File book = folder.newFile("ferry.fb2");
        Files.write(book.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Anna</first-name><last-name>Berg</last-name></author>"
                + "<book-title>River Tales</book-title><lang>en</lang></title-info></description>"
                + "<body><section><title><p>The Ferry</p></title>"
                + "<p>The ferry crossed the river twice a day.</p><p>Old Marta sold apples on the landing.</p>"
                + "</section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));

        // setClass makes the VIEW intent explicit, so it goes straight to FBReader without
        // resolving through intent filters.
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        // waitFor idles the main looper and polls every 20 ms, at most 250 times, because the
        // launcher may start the reader only from posted work; if nothing comes, it fails with
        // "timed out".
        Intent reader = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(FBReaderTextActivity.class.getName(), reader.getComponent().getClassName());

        FBReaderTextActivity activity = Robolectric.buildActivity(FBReaderTextActivity.class, reader).setup().get();
        TextWidgetExt view = activity.getReaderView();
        // The book loads asynchronously, so the lambda gives null until getBook is set.
        // createBookmarkAt(80, false) then yields the page-start bookmark whose text is checked,
        // the same call that ReaderFixture.pageText makes.
        Bookmark page = waitFor(() -> view.getBook() == null ? null : view.createBookmarkAt(80, false));
        assertEquals("River Tales", view.getBook().getTitle());
        // The bookmark text joins the chapter title and the first paragraph with a newline; the
        // message argument shows the actual text when the check fails.
        assertTrue(page.getText(), page.getText().startsWith("The Ferry\nThe ferry crossed the river twice a day."));
    }
}
