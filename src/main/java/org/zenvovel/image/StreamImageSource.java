/*
 * An Image whose content is read through an input stream.
 */
package org.zenvovel.image;

import java.io.InputStream;

public interface StreamImageSource extends Image {
	InputStream inputStream();
}
