package org.zenvovel.djvu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.format.FBReaderExt;
import org.zenvovel.app.format.PluginReaderHost;

/** A DjVu book sent to the launcher opens in the page reader through the decoder's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DjVuDocumentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundledDjVuOpensWithItsPageCount() throws Exception {
        File book = folder.newFile("atlas.djvu");
        Files.write(book.toPath(), bundledDjVu(3, 600, 800));

        FBReaderExt activity = PluginReaderHost.open(book).get();
        PluginView view = activity.getReaderView();
        PluginReaderHost.waitFor(() -> view.getBook() != null && view.getPageCacheModel().isReady() ? view : null);

        assertEquals("atlas", view.getBook().getTitle());
        assertEquals(0, view.getCurPageNo());
        assertEquals(3, view.getScroller().total);
    }

    /** AT&T FORM:DJVM with a bundled DIRM that points at pages FORM:DJVU, each holding only its INFO chunk. */
    private static byte[] bundledDjVu(int pages, int width, int height) throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(ascii("FORM"));
        page.write(u32(4 + 8 + 10));
        page.write(ascii("DJVUINFO"));
        page.write(u32(10));
        // width, height, minor and major version, dpi (little endian), gamma, flags
        page.write(new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height, 24, 0, 100, 0, 22, 1});
        byte[] pageChunk = page.toByteArray();

        int dirmSize = 3 + 4 * pages;
        int firstPage = 4 + 12 + 8 + dirmSize + dirmSize % 2;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(ascii("DJVMDIRM"));
        body.write(u32(dirmSize));
        body.write(new byte[]{(byte) 0x81, (byte) (pages >> 8), (byte) pages});
        for (int i = 0; i < pages; i++) {
            body.write(u32(firstPage + i * pageChunk.length));
        }
        if (dirmSize % 2 == 1) {
            body.write(0);
        }
        for (int i = 0; i < pages; i++) {
            body.write(pageChunk);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ascii("AT&TFORM"));
        file.write(u32(body.size()));
        body.writeTo(file);
        return file.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] u32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
