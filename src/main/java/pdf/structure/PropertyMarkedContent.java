package pdf.structure;

import com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;

import pdfobjects.PdfDictionary;
import pdfobjects.PdfName;

/**
 * Property list whose dictionary must carry the PROPERTY_MARKED_CONTENT type; any other type is
 * rejected.
 */
public class PropertyMarkedContent extends PDPropertyList {
    public PropertyMarkedContent(PdfDictionary dictionary) {
        super(dictionary);
        if (!dictionary.getObject(PdfName.TYPE).equals(PdfName.PROPERTY_MARKED_CONTENT)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + PdfName.PROPERTY_MARKED_CONTENT + "'");
        }
    }
}
