/*
 * Parses UTF-8 XML from an asset, a caller's stream or a UriFile with a SAX handler and reports
 * success as a boolean. Any exception gives false, and the handler may already have received
 * callbacks by then.
 */
package app.files;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;

import org.zenvovel.filesystem.UriFile;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlParser {
    public static boolean parseAsset(Context context,
                                     String assetResource, DefaultHandler handler) {
        try (InputStream in = context.getAssets().open(assetResource)) {
            Xml.parse(in,
                    Xml.Encoding.UTF_8, handler);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the asset and file variants, this does not close the stream, so the caller keeps
     * ownership of it.
     */
    public static boolean parseStream(InputStream s,
                                  DefaultHandler handler) {
        try {
            Xml.parse(s, Xml.Encoding.UTF_8, handler);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean parseFile(UriFile file, DefaultHandler handler) {
        try (InputStream in = file.openInputStream()) {
            Xml.parse(in, Xml.Encoding.UTF_8, handler);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
