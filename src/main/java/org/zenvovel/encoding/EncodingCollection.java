package org.zenvovel.encoding;

import android.content.Context;

/**
 * Base of a collection of text encodings, kept with the application context; a subclass says
 * which encoding names its decoder supports.
 */
public abstract class EncodingCollection {
	protected final Context context;

	protected EncodingCollection(Context context) {
		this.context = context.getApplicationContext();
	}

	public abstract boolean isEncodingSupported(String name);
}
