package org.zenvovel.encoding;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The encodings a format plugin supports. Names that the Java runtime cannot decode are left out;
 * with no names the set is empty, for formats whose files name their own encoding.
 */
public class EncodingSet {
	private final List<Encoding> myEncodings = new ArrayList<>();

	public EncodingSet(String... names) {
		for (String name : names) {
			try {
				if (Charset.isSupported(name)) {
					myEncodings.add(new Encoding(name, Charset.forName(name).displayName()));
				}
			} catch (IllegalArgumentException e) {
				// an illegal charset name is not supported
			}
		}
	}

	public List<Encoding> encodings() {
		return Collections.unmodifiableList(myEncodings);
	}
}
