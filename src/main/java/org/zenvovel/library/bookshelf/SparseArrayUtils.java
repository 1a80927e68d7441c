/*
 * Builds a raw SparseArray holding one entry: the given object under the given key.
 */
package org.zenvovel.library.bookshelf;

import android.util.SparseArray;

public abstract class SparseArrayUtils {
	static SparseArray singletonSparseArray(int i, Object object) {
		SparseArray object2 = new SparseArray();
		object2.append(i, (Object) object);
		return object2;
	}
}
