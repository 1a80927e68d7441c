/*
 * Reads a named attribute from an XML attribute set, resolving a string resource reference or
 * falling back to the literal text.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

abstract class AttributeReader {
	static String readStringAttribute(AttributeSet set, Context context, String name) {
		if (set == null) {
			return null;
		}
		// The scan runs from the last attribute back, so a name given twice yields the later
		// entry.
		for (int i = set.getAttributeCount() - 1; i >= 0; --i) {
			if (name.equals(set.getAttributeName(i))) {
				final int resourceId = set.getAttributeResourceValue(i, -1);
				if (resourceId != -1) {
					return context.getString(resourceId);
				} else {
					return set.getAttributeValue(i);
				}
			}
		}
		return null;
	}
}
