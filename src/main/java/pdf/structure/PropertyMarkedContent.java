/*
 * Wraps a PDF property-list dictionary and accepts it only when its Type entry equals OCMD,
 * throwing IllegalArgumentException otherwise.
 */
package pdf.structure;

import com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

public class PropertyMarkedContent extends PDPropertyList {
    public PropertyMarkedContent(COSDictionary dictionary) {
        super(dictionary);
        if (!dictionary.getItem(COSName.TYPE).equals(COSName.OCMD)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + COSName.OCMD + "'");
        }
    }
}
