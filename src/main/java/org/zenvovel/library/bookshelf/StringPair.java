/*
 * Immutable pair of strings. fromPair accepts only an array of exactly two non-empty strings and
 * returns null otherwise, for example for null, {"a", ""} or a three-element array.
 */
package org.zenvovel.library.bookshelf;

import android.text.TextUtils;

final class StringPair {
    final String first;
    final String second;

    StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    static StringPair fromPair(String[] value) {
        if (value == null
                || value.length != 2
                || TextUtils.isEmpty(value[0])
                || TextUtils.isEmpty(value[1])
        ) {
            return null;
        }

        return new StringPair(value[0], value[1]);
    }
}
