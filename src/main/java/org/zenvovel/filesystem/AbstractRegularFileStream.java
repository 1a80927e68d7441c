/*
 * Base for stream wrappers over a RegularFile; subclasses implement closeStream to release the
 * underlying stream.
 */
package org.zenvovel.filesystem;

abstract class AbstractRegularFileStream extends InputStreamWrapper {
	protected final RegularFile file;

	AbstractRegularFileStream(RegularFile file) {
		this.file = file;
	}

	abstract void closeStream();
}
