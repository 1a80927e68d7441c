/*
 * Supports PDF books as an image-format plugin. It reads title and author from a standalone file
 * through a metainfo reader, and creates Pdfium-backed documents and PdfBookPlugin readers bound
 * to the application context.
 */
package org.zenvovel.format;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.pdf.PdfBookPlugin;
import org.zenvovel.pdf.PdfiumDocument;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import pdfmeta.MetainfoReader;

/**
 * Format plugin for PDF files; the constructor initialises the Pdfium document support and the
 * resource loader of pdfbox-android (which reads the metainfo) before any document is created.
 */
public class PDFPlugin extends ImageFormatPlugin {
    public PDFPlugin(Context context, File externalCacheDirectory) {
        super(context, externalCacheDirectory, "PDF", FormatResources.string.fbreader_format_pdf);
        PdfiumDocument.init(context);
        PDFBoxResourceLoader.init(context.getApplicationContext());
    }

    @Override
    public void readMetainfo(AbstractBook book, UriFile file) {
        // Only a file that is its own containing regular file, not one inside an archive, is read;
        // any other file leaves the book untouched.
        if (file != file.containingRegularFile()) {
            System.err.println("Only physical PDF files are supported");
            return;
        }

        // Try-with-resources closes the stream on every path, including when reading throws.
        try (InputStream stream = file.openInputStream()) {
            final MetainfoReader reader = MetainfoReader.read(stream);
            // An invalid result leaves title and authors as they were.
            if (reader.isInvalid()) {
                return;
            }

            final PDDocumentInformation document = reader.getDocument();
            book.setTitle(document.getTitle());
            book.addAuthor(document.getAuthor());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public PdfiumDocument createDocument() {
        return new PdfiumDocument(applicationContext);
    }

    @Override
    public PdfBookPlugin createMetainfoReader() {
        return new PdfBookPlugin(applicationContext);
    }
}
