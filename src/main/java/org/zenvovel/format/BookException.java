package org.zenvovel.format;

/**
 * Base of the errors met while finding, reading or opening a book. The callers catch it around
 * calls that do not declare it (PluginCollection.pluginForBook, LibraryClient.getBookByUri), so it
 * is unchecked. Subclasses travel between processes by their simple class name.
 */
public class BookException extends RuntimeException {
	protected BookException(String message) {
		super(message);
	}
}
