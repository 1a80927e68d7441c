package org.zenvovel.app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher sends page books (PDF, LCP PDF) to FBReaderExt, which opens them through their format plugin. */
@RunWith(RobolectricTestRunner.class)
public class FBReaderExtTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pdfOpensAtItsFirstPage() throws Exception {
        File book = PluginReaderHost.pdf(folder.getRoot(), "harbour.pdf", null,
                "The harbour wakes early.", "Gulls circle the boats.", "A lighthouse keeper waves.");
        FBReaderExt activity = PluginReaderHost.open(book).get();
        PluginView view = activity.getReaderView();
        PluginReaderHost.waitFor(() -> view.getBook() != null && view.getPageCacheModel().isReady() ? view : null);

        assertEquals("Harbour Notes", view.getBook().getTitle());
        assertEquals(0, view.getCurPageNo());
        assertEquals(3, view.getScroller().total);
        assertTrue(view.getPageStartText(), view.getPageStartText().startsWith("The harbour wakes early."));
    }

    @Test
    public void lcpProtectedPdfIsRefused() throws Exception {
        File book = folder.newFile("sealed.lcpdf");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"metadata\":{\"title\":\"Sealed Harbour\"},\"readingOrder\":[{\"href\":\"book.pdf\",\"type\":\"application/pdf\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("license.lcpl"));
            zip.write(("{\"provider\":\"https://provider.example\",\"id\":\"1\",\"encryption\":{\"profile\":\"http://readium.org/lcp/basic-profile\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("book.pdf"));
            zip.write(new byte[]{1, 2, 3});
        }
        FBReaderExt activity = PluginReaderHost.open(book).get();
        PluginView view = activity.getReaderView();

        Dialog dialog = PluginReaderHost.waitFor(() -> ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("The licence is not valid.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(view.getPageCacheModel().isOpened());
    }
}
