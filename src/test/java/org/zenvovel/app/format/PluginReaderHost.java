package org.zenvovel.app.format;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.zenvovel.android.fbreader.FBReader;

import java.io.File;
import java.time.Duration;
import java.util.function.Supplier;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.ReaderFixture;

/**
 * The host's part for the page-book reader tests: writes PDF books, sends a book file to the
 * launcher as a file manager does and starts the reader activity the launcher asks for, lets time
 * pass and draws the screen as the display does.
 */
public final class PluginReaderHost {
    private PluginReaderHost() {
    }

    /** A PDF (A5 pages, one line of text each) with a title, an outline entry per page and an optional user password. */
    public static File pdf(File dir, String name, String password, String... pages) throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < pages.length; i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    content.newLineAtOffset(40, 500);
                    content.showText(pages[i]);
                    content.endText();
                }
                PDPageFitDestination destination = new PDPageFitDestination();
                destination.setPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + (i + 1));
                item.setDestination(destination);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.getDocumentInformation().setTitle("Harbour Notes");
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /** The storage and permissions a user grants, then the book sent to the launcher; returns the reader it starts. */
    public static ActivityController<FBReaderExt> open(File book) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        Intent reader = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(FBReaderExt.class.getName(), reader.getComponent().getClassName());
        return Robolectric.buildActivity(FBReaderExt.class, reader).setup();
    }

    /** Waits (real time, for the reader's background work: 300 pauses of 20 ms at the most) until value gives non-null. */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        return ReaderFixture.waitFor(300, value);
    }

    /** Lets the given time pass on the main thread while the display draws a frame every 16 ms. */
    public static void frames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            decor.draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Base of the page-reader dialog tests: a two-page PDF opened in the page reader before each test. */
    public abstract static class HarbourBookTest {
        protected FBReaderExt activity;
        protected PluginView view;

        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        @Before
        public void openBook() throws Exception {
            activity = open(pdf(folder.getRoot(), "harbour.pdf", null,
                    "The harbour wakes early.", "Gulls circle the boats.")).get();
            view = activity.getReaderView();
            waitFor(() -> view.getBook() != null && view.getPageCacheModel().isReady() ? view : null);
        }
    }
}
