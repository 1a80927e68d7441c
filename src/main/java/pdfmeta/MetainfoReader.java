package pdfmeta;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the document information (title, author) of a PDF from a stream with pdfbox-android.
 * The parsed document is closed at once; only a copy of its title and author is kept.
 */
public final class MetainfoReader {
    private final PDDocumentInformation document;

    private MetainfoReader(PDDocumentInformation document) {
        this.document = document;
    }

    /**
     * Never throws for a damaged or encrypted file: such a file gives a reader that isInvalid().
     */
    public static MetainfoReader read(InputStream stream) {
        try (PDDocument pdf = PDDocument.load(stream)) {
            final PDDocumentInformation info = pdf.getDocumentInformation();
            final PDDocumentInformation copy = new PDDocumentInformation();
            copy.setTitle(info.getTitle());
            copy.setAuthor(info.getAuthor());
            return new MetainfoReader(copy);
        } catch (IOException | RuntimeException e) {
            return new MetainfoReader(null);
        }
    }

    /**
     * True when the stream could not be read as a PDF, or is encrypted with a password it was not
     * given.
     */
    public boolean isInvalid() {
        return document == null;
    }

    /**
     * Title and author of the document; the values are null where the file has none.
     */
    public PDDocumentInformation getDocument() {
        return document;
    }
}
