/*
 * Concrete IOException that keeps a message and an underlying cause through IoExceptionWithCause.
 */
package app.errors;

public class CauseIoException extends IoExceptionWithCause {
    public CauseIoException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
