/*
 * Reports whether a named charset is usable by asking the Java runtime. It is exposed through one
 * shared instance: instance(ctx) creates it when none is stored yet, and otherwise returns the
 * stored one and ignores the context it is given.
 */
package org.zenvovel.encoding;

import android.content.Context;

import androidx.annotation.Keep;

import java.nio.charset.Charset;

@Keep
public final class JavaEncodingCollection extends EncodingCollection {
	private static volatile JavaEncodingCollection _instance;

	private JavaEncodingCollection(Context ctx) {
		super(ctx);
	}

	public static JavaEncodingCollection instance(Context ctx) {
		if (_instance == null)
			_instance = new JavaEncodingCollection(ctx);
		return _instance;
	}

	/**
	 * Charset.forName throws for unknown, unsupported, malformed or null names, so any exception
	 * becomes false instead of reaching the caller.
	 */
	@Override public boolean isEncodingSupported(String name) {
		try {
			return Charset.forName(name) != null;
		} catch (Exception ignored) {
		}
		return false;
	}
}
