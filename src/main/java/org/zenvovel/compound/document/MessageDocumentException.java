/*
 * Document exception that passes the caller's message through unchanged.
 */
package org.zenvovel.compound.document;

public class MessageDocumentException extends CompoundDocumentException {
    public MessageDocumentException(String message) {
        super(message);
    }
}
