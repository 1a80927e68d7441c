/*
 * Converts a stored reading position to and from two forms: a seven-slot string array and a
 * single-row Android Cursor. In both forms a validity flag records whether the paragraph, element
 * and char indices are present. Readers use that flag to decide whether to rebuild the indices or
 * leave the position null, so the writers and readers must agree on slot order and column names.
 */
package org.zenvovel.library;

import position.StoredPosition;
import position.TextPosition;

import android.database.Cursor;

import java.util.Collections;

import app.database.cursor.ListCursor;
import app.database.cursor.ValuesCursor;

abstract class PositionCodec {
    /**
     * Slot layout is 0 id, 1–3 paragraph/element/char, 4 timestamp, 5 JSON, 6 flag. A null
     * position leaves slots 1–3 null with flag "0", which fromStringArray relies on to skip
     * parsing them.
     */
    static String[] toStringArray(final long id, final StoredPosition bookmark) {
        final TextPosition position = bookmark.position;
        return new String[]{
            String.valueOf(id),
            position != null ? String.valueOf(position.paragraphIndex) : null,
            position != null ? String.valueOf(position.elementIndex) : null,
            position != null ? String.valueOf(position.charIndex) : null,
            String.valueOf(bookmark.timestamp),
            bookmark.positionJson,
            position != null ? "1" : "0"
        };
    }

    static Cursor toCursor(final StoredPosition bookmark) {
        if (bookmark == null) {
            // A null bookmark yields an empty cursor rather than a row of nulls.
            return new ListCursor(Collections.<String>emptyList());
        }

        final TextPosition position = bookmark.position;
        return new ValuesCursor(
            new String[]{
                "p",
                "e",
                "c",
                "ts",
                "position_json",
                "legacy_valid",
            },
            new Object[]{
                position != null ? position.paragraphIndex : null,
                position != null ? position.elementIndex : null,
                position != null ? position.charIndex : null,
                bookmark.timestamp,
                bookmark.positionJson,
                position != null ? 1 : 0,
            }
        );
    }

    /**
     * Reads the row the cursor currently points at. Missing columns make getColumnIndexOrThrow
     * throw. The p, e and c columns are read only when legacy_valid is nonzero.
     */
    static StoredPosition fromCursor(final Cursor cursor) {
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
     * Slot 0, the id, is not read back. Slots 1–3 are parsed only when slot 6 is exactly "1", so a
     * null or "0" flag avoids parsing null indices.
     */
    static StoredPosition fromStringArray(final String[] data) {
        return new StoredPosition(
            "1".equals(data[6])
                ? new TextPosition(
                       Integer.parseInt(data[1]),
                       Integer.parseInt(data[2]),
                       Integer.parseInt(data[3])
                   )
                : null,
            data[5],
            Long.parseLong(data[4])
        );
    }
}
