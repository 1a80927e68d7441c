/*
 * Exposes a List as a cursor with one string column, "value", and one row per element. getString
 * casts the element at the current position to String, so any other element type throws. Every
 * numeric getter gives 0, and isNull reports false even for a null element.
 */
package app.database.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.List;

public final class ListCursor extends AbstractCursor {
    private final List list;

    public ListCursor(List list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"value"};
    }

    @Override
    public int getInt(int i) {
        return 0;
    }

    @Override
    public long getLong(int i) {
        return 0;
    }

    @Override
    public short getShort(int i) {
        return 0;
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
        return (String) list.get(super.getPosition());
    }

    @Override
    public boolean isNull(int i) {
        return false;
    }

    @Override
    public int getType(int i) {
        return Cursor.FIELD_TYPE_STRING;
    }
}
