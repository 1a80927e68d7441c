/*
 * Unchecked exception carrying a type name that defaults to "Exception" when null.
 */
package app.database.cursor;

public class TypedException extends RuntimeException {
    public final String type;

    public TypedException(String type, String message) {
        super(message);
        this.type = (type != null) ? type : Exception.class.getSimpleName();
    }
}
