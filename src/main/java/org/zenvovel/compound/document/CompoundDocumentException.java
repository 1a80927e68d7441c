/*
 * Checked exception with a message; CachedDocument.open declares it.
 */
package org.zenvovel.compound.document;

public class CompoundDocumentException extends Exception {
    public CompoundDocumentException(String message) {
        super(message);
    }
}
