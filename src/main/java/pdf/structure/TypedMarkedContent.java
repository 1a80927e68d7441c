package pdf.structure;

import com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;

import pdfobjects.PdfDictionary;
import pdfobjects.PdfName;

/**
 * Property list whose dictionary must carry the TYPED_MARKED_CONTENT type; any other type is
 * rejected.
 */
public class TypedMarkedContent extends PDPropertyList {
    public TypedMarkedContent(PdfDictionary dictionary) {
        super(dictionary);
        // super must run first in Java, so the type check can only follow it.
        if (!dictionary.getObject(PdfName.TYPE).equals(PdfName.TYPED_MARKED_CONTENT)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + PdfName.TYPED_MARKED_CONTENT + "'");
        }
    }

    public String subtypeName() {
        return dict.getString(PdfName.NAME);
    }

    @Override
    public String toString() {
        return super.toString() + " (" + subtypeName() + ")";
    }
}
