/*
 * Writes a three-chapter FB2 file, opens it through the launcher, and follows the reader's TOC
 * request to the table-of-contents screen and back. The test checks the rows' titles and start
 * pages and the checked row. It also checks that the chosen row's result carries a paragraph index
 * whose element title is the chapter, and that delivering that result moves the view there.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

import com.zenvovel.android.fbreader.FBReader;

/** The reader's TOC button lists the book's chapters in the TOC screen with the pages they start on, and a chosen chapter is where the reader goes. */
@RunWith(RobolectricTestRunner.class)
public class TableOfContentsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tocListsTheChaptersAndJumpsToTheChosenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher opens files from external storage, so a storage dir and the file-access and
        // notification permissions are set up first.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        StringBuilder body = new StringBuilder();
        // Each chapter is a section with a title and 30 long paragraphs. That is enough for the
        // three chapters to start on pages 1, 2 and 3, as asserted below.
        for (String chapter : new String[] {"The Ferry", "The Mill", "The Fair"}) {
            body.append("<section><title><p>").append(chapter).append("</p></title>");
            for (int i = 0; i < 30; i++) {
                body.append("<p>").append(chapter).append(" line ").append(i).append(" goes on for a while so that the page fills.</p>");
            }
            body.append("</section>");
        }
        File book = folder.newFile("tales.fb2");
        // The FB2 wrapper sets the book title and language around the generated body.
        Files.write(book.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>River Tales</book-title><lang>en</lang></title-info></description>"
                + "<body>" + body + "</body></FictionBook>").getBytes(StandardCharsets.UTF_8));

        // A VIEW intent with the file uri makes the launcher forward the book to the reader
        // activity; that forwarded intent is then used to build the reader.
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        Intent readerIntent = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        FBReaderTextActivity reader = Robolectric.buildActivity(FBReaderTextActivity.class, readerIntent).setup().get();
        TextWidgetExt view = reader.getReaderView();
        // The reader is ready only once the book, the text position and the dimming value are all
        // set.
        waitFor(() -> view.getBook() != null && view.getTextPosition() != null && view.getDimmingValue() != null ? view : null);

        reader.findViewById(ViewIds.tocButton).performClick();
        // The TOC is started for a result, so the reader can receive the chosen chapter in
        // onActivityResult.
        ShadowActivity.IntentForResult request = waitFor(() -> shadowOf(reader).getNextStartedActivityForResult());
        // The reader asks with request code 25; the same intent is passed back with the result
        // below.
        assertEquals(25, request.requestCode);
        assertEquals(TableOfContentsActivity.class.getName(),
                app.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

        // A copy of the request intent is used, so building the TOC screen does not change the
        // intent that is later passed to receiveResult.
        TableOfContentsActivity toc = Robolectric.buildActivity(TableOfContentsActivity.class, new Intent(request.intent)).setup().get();
        ListView list = (ListView) toc.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("The Ferry", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().trim());
        // Row i shows page i + 1, so the three chapters start on pages 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        }
        // The chapter the reader is in, the first one, is the checked row.
        assertEquals(0, list.getCheckedItemPosition());
        list.getChildAt(2).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(toc).getResultCode());
        Intent result = shadowOf(toc).getResultIntent();
        // "reference" carries the chosen chapter's paragraph index; -1 is returned if the extra is
        // missing, which would fail the next line.
        int paragraph = result.getIntExtra("reference", -1);
        assertEquals("The Fair", view.getTextPosition().getElement(paragraph).title.trim());
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The wait ends when the view's dimming value equals the chosen paragraph index, which
        // shows the reader used the result.
        waitFor(() -> Integer.valueOf(paragraph).equals(view.getDimmingValue()) ? view : null);
    }
}
