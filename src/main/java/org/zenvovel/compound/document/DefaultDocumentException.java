/*
 * Document exception whose message is always null.
 */
package org.zenvovel.compound.document;

public class DefaultDocumentException extends CompoundDocumentException {
    public DefaultDocumentException() {
        super(null);
    }
}
