package org.zenvovel.app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import app.textposition.ImagePosition;
import app.ui.ViewIds;

/** A tap on an image of an ePub page opens it full screen in the image viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class ImageViewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File epub() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        File book = folder.newFile("map.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            String[][] entries = {
                    {"mimetype", "application/epub+zip"},
                    {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                    {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Island Map</dc:title><dc:language>en</dc:language></metadata>"
                            + "<manifest><item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                            + "<item id=\"m\" href=\"images/map.png\" media-type=\"image/png\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
                    {"OEBPS/text/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                            + "<p>The map of the island.</p><p><img src=\"../images/map.png\" alt=\"map\"/></p></body></html>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("OEBPS/images/map.png"));
            zip.write(png.toByteArray());
            zip.closeEntry();
        }
        return book;
    }

    @Test
    public void tapOnImageOpensItFullScreen() throws Exception {
        ReaderFixture reader = ReaderFixture.open(epub());
        reader.drawFrame();
        Point image = reader.findElement(hit -> hit.range instanceof ImagePosition);
        assertNotNull("the image on the first page", image);
        reader.tap(image.x, image.y);

        Intent viewer = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
        assertFalse(activity.isFinishing());
        ImageView view = activity.findViewById(ViewIds.imageView);
        assertEquals(120, view.bitmap.getWidth());
    }
}
