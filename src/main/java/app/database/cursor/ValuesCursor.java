/*
 * Holds a single row of named values as a cursor: one column per name, and getCount is always 1.
 * The factories build that row from a message or a Throwable, with columns error and message, plus
 * stacktrace for a Throwable. Numeric getters fall back to 0 whenever the stored value is not of
 * their exact box type.
 */
package app.database.cursor;

import android.database.AbstractCursor;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ValuesCursor extends AbstractCursor {
    private final String[] columnNames;
    private final Object[] values;

    public ValuesCursor(String[] columnNames, Object[] values) {
        // Each name needs exactly one value; for example, 2 names with 3 values fail with "Names
        // size = 2; values size = 3".
        if (columnNames.length != values.length) {
            throw new IllegalArgumentException(
                    "Names size = " + columnNames.length + "; values size = " + values.length);
        }
        this.columnNames = columnNames;
        this.values = values;
    }

    public static ValuesCursor errorCursor(String message) {
        return new ValuesCursor(
                new String[]{"error", "message"},
                new Object[]{Exception.class.getSimpleName(), message}
        );
    }

    public static ValuesCursor fromThrowable(Throwable t) {
        final StringWriter buffer = new StringWriter();
        // The stack trace is printed into memory so it can be returned as the text of the
        // stacktrace column.
        t.printStackTrace(new PrintWriter(buffer));
        return new ValuesCursor(
                new String[]{"error", "message", "stacktrace",},
                new Object[]{t.getClass().getSimpleName(), t.getMessage(), buffer.toString()}
        );
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getInt(int i) {
        // Only a boxed Integer passes the cast. A Long, a null, or an index out of range all land
        // in the catch and give 0, and the other numeric getters apply the same rule to their own
        // box type.
        try {
            return (Integer) values[i];
        } catch (Throwable tt) {
            return 0;
        }
    }

    @Override
    public long getLong(int i) {
        try {
            return (Long) values[i];
        } catch (Throwable tt) {
            return 0;
        }
    }

    @Override
    public short getShort(int i) {
        try {
            return (Short) values[i];
        } catch (Throwable tt) {
            return 0;
        }
    }

    @Override
    public float getFloat(int i) {
        try {
            return (Float) values[i];
        } catch (Throwable tt) {
            return 0;
        }
    }

    @Override
    public double getDouble(int i) {
        try {
            return (Double) values[i];
        } catch (Throwable tt) {
            return 0;
        }
    }

    @Override
    public String getString(int i) {
        final Object value = values[i];
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public boolean isNull(int i) {
        return values[i] == null;
    }
}
