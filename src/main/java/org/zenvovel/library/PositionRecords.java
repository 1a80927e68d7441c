/*
 * Converts a saved reading position (a StoredPosition wrapping an optional TextPosition, a JSON
 * string and a timestamp) to and from two forms: a seven-string row and a single-row Cursor. toRow
 * and fromRow are inverses over the same fixed column order, and toCursor and fromCursor are
 * inverses over named columns. In both forms a "legacy_valid" flag of 1 or 0 records whether the
 * TextPosition was present, so a null position survives the round trip as null rather than as
 * zeros.
 */
package org.zenvovel.library;

import app.database.cursor.ListCursor;
import app.database.cursor.ValuesCursor;
import position.StoredPosition;
import position.TextPosition;

import android.database.Cursor;

import java.util.Collections;

abstract class PositionRecords {
    /**
     * Row layout is book id, paragraph, element, char, timestamp, JSON, flag. For example, book 7
     * with position (3,0,12) and timestamp 1000 gives {"7","3","0","12","1000",json,"1"}. With no
     * position, the three index slots are null and the flag is "0".
     */
    static String[] toRow(long bookId, StoredPosition record) {
        TextPosition position = record.position;
        return new String[]{
            String.valueOf(bookId),
            position != null ? String.valueOf(position.paragraphIndex) : null,
            position != null ? String.valueOf(position.elementIndex) : null,
            position != null ? String.valueOf(position.charIndex) : null,
            String.valueOf(record.timestamp),
            record.positionJson,
            position != null ? "1" : "0"
        };
    }

    /**
     * A null record yields a cursor over an empty list, so callers see zero rows instead of a null
     * cursor. Unlike the row form, this cursor carries no book id column.
     */
    static Cursor toCursor(StoredPosition record) {
        if (record == null) {
            return new ListCursor(Collections.EMPTY_LIST);
        }
        TextPosition position = record.position;
        return new ValuesCursor(
            new String[]{"p", "e", "c", "ts", "position_json", "legacy_valid"},
            new Object[]{
                position != null ? Integer.valueOf(position.paragraphIndex) : null,
                position != null ? Integer.valueOf(position.elementIndex) : null,
                position != null ? Integer.valueOf(position.charIndex) : null,
                record.timestamp,
                record.positionJson,
                position != null ? 1 : 0
            }
        );
    }

    /**
     * Reads the cursor's current row by column name and throws if a column is missing. The three
     * index columns are read only when the flag is non-zero.
     */
    static StoredPosition fromCursor(Cursor cursor) {
        return new StoredPosition(
            cursor.getInt(cursor.getColumnIndexOrThrow("legacy_valid")) != 0
                ? new TextPosition(
                    cursor.getInt(cursor.getColumnIndexOrThrow("p")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("e")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("c"))
                )
                : null,
            cursor.getString(cursor.getColumnIndexOrThrow("position_json")),
            cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
        );
    }

    /**
     * Ignores row[0] (the book id). Only an exact "1" in row[6] rebuilds the position. row[4] must
     * hold a parsable long, which toRow always provides.
     */
    static StoredPosition fromRow(String[] row) {
        return new StoredPosition(
            "1".equals(row[6])
                ? new TextPosition(
                    Integer.parseInt(row[1]),
                    Integer.parseInt(row[2]),
                    Integer.parseInt(row[3])
                )
                : null,
            row[5],
            Long.parseLong(row[4])
        );
    }
}
