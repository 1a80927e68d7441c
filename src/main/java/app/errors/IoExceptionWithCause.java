/*
 * Abstract IOException base that stores its cause in its own field.
 */
package app.errors;

import java.io.IOException;

public abstract class IoExceptionWithCause extends IOException {
    private final Throwable cause;

    public IoExceptionWithCause(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    /**
     * Overridden so the stored cause is reported, since the super constructor received only the
     * message.
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
