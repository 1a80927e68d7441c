/*
 * Builds a three-image CBZ archive in a temporary folder, opens it through the launcher activity
 * with a view intent, and follows the intent it starts into the text reader. Once the book's text
 * model has loaded and its format and size are checked, the test clicks the read-aloud button. It
 * then checks that the view does not enter read-aloud mode and that no service is started.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.text.TextDatabase;

import app.zalnemex.R;
import com.zenvovel.android.fbreader.FBReader;

/** A comic book opens in the text reader a page per image, and its read-aloud action is disabled. */
@RunWith(RobolectricTestRunner.class)
public class ComicsReadAloudTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readAloudIsDisabledForAComicBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        // Both permissions are granted up front, so a denied permission cannot be what keeps the
        // action off or the service from starting.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // a device with a speaker, so that only the format keeps the action off
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.audio.output", true);
        File book = folder.newFile("harbour.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            // The entry names are not in numeric order; the test checks only that all three pages
            // arrive (size 3), not their order.
            for (String page : new String[] {"pages/page10.png", "pages/page2.png", "pages/page1.png"}) {
                zip.putNextEntry(new ZipEntry(page));
                zip.write(png());
                zip.closeEntry();
            }
        }

        // setup() takes the launcher through create, start and resume; the view intent carries the
        // file's Uri and is aimed explicitly at the launcher class.
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        // The launcher hands the book on by starting another activity; waitFor repeats the lookup
        // until that intent shows up.
        Intent reader = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(FBReaderTextActivity.class.getName(), reader.getComponent().getClassName());

        FBReaderTextActivity activity = Robolectric.buildActivity(FBReaderTextActivity.class, reader).setup().get();
        // the speech engine that the reader looks for on resume answers
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Answering the init with SUCCESS rules out an unready engine as the cause.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextWidgetExt view = activity.getReaderView();
        // The supplier gives null until the view has a book, so waitFor keeps polling until the
        // primary view's text model is there.
        TextDatabase.BookText model = waitFor(() -> view.getBook() == null ? null : view.primaryView.getTextModel());
        assertEquals("CBZ", model.format);
        assertEquals(3, model.size);

        activity.findViewById(R.id.read_aloud_button).performClick();
        // Runs the tasks the click posted to the main thread before the mode and services are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(TextWidgetExt.Mode.readingAloud, view.getMode());
        // No service start may have been recorded for the application.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A blank 40 by 60 RGB image encoded as PNG; every page holds the same bytes, as only the
     * count of readable images matters here.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
