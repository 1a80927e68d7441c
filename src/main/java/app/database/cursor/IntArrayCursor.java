/*
 * Exposes an int array as a cursor with one integer column, "value", and one row per element.
 * Integer reads take the element at the current position, whatever column index is passed, and
 * floating and string reads give 0 and null.
 */
package app.database.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

public final class IntArrayCursor extends AbstractCursor {
    private final int[] data;

    public IntArrayCursor(int[] data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"value"};
    }

    @Override
    public int getInt(int i) {
        return data[super.getPosition()];
    }

    @Override
    public long getLong(int i) {
        return data[super.getPosition()];
    }

    @Override
    public short getShort(int i) {
        // The cast keeps the low 16 bits, so 70000 reads back as 4464.
        return (short) data[super.getPosition()];
    }

    @Override
    public float getFloat(int i) {
        return 0;
    }

    @Override
    public double getDouble(int i) {
        return 0;
    }

    @Override
    public String getString(int i) {
        return null;
    }

    @Override
    public boolean isNull(int i) {
        return false;
    }

    @Override
    public int getType(int i) {
        return Cursor.FIELD_TYPE_INTEGER;
    }
}
