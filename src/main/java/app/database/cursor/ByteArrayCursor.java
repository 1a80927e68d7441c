/*
 * Exposes a byte array as a cursor with one integer column, "value", and one row per byte. The
 * integer getters ignore the column index and read the byte at the current position. Float, double
 * and string reads give 0, 0 and null.
 */
package app.database.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

public final class ByteArrayCursor extends AbstractCursor {
    private final byte[] data;

    public ByteArrayCursor(byte[] data) {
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
        // The byte widens with its sign, so a stored 0xFF reads as -1.
        return data[super.getPosition()];
    }

    @Override
    public long getLong(int i) {
        return data[super.getPosition()];
    }

    @Override
    public short getShort(int i) {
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
