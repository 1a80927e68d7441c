/*
 * Reads one named XML attribute as text, resolving string resource references through the Context.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

abstract class AttributeUtils {
    static String readAttribute(AttributeSet attrs, Context context, String name) {
        if (attrs == null) {
            return null;
        }
        // Scans from the last index down, so a duplicate name yields its last occurrence; null
        // attrs or no match give null.
        for (int i = attrs.getAttributeCount() - 1; i >= 0; --i) {
            if (name.equals(attrs.getAttributeName(i))) {
                final int resourceId = attrs.getAttributeResourceValue(i, -1);
                return resourceId != -1
                    ? context.getString(resourceId)
                    : attrs.getAttributeValue(i);
            }
        }
        return null;
    }
}
