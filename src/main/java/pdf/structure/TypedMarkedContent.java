/*
 * Wraps a PDF property-list dictionary whose Type must equal OCG, otherwise construction throws,
 * and exposes its Name entry.
 */
package pdf.structure;

import com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

public class TypedMarkedContent extends PDPropertyList {
    public TypedMarkedContent(COSDictionary dictionary) {
        super(dictionary);
        if (!dictionary.getItem(COSName.TYPE).equals(COSName.OCG)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + COSName.OCG + "'");
        }
    }

    /**
     * Returns the Name entry of the wrapped dictionary as a string.
     */
    public String subtypeName() {
        return dict.getString(COSName.NAME);
    }

    /**
     * Appends the name in parentheses to the inherited description.
     */
    @Override
    public String toString() {
        return super.toString() + " (" + subtypeName() + ")";
    }
}
