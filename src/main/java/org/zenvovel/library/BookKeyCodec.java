package org.zenvovel.library;

import org.zenvovel.book.Author;
import org.zenvovel.book.Tag;

abstract class BookKeyCodec {
    static String formatAuthor(final Author author) {
        return author.name + '\u0000' + author.sortKey;
    }

    static Author parseAuthor(final String value) {
        if (value == null) {
            return Author.EMPTY;
        }
        final String[] pair = value.split("\u0000");
        return pair.length != 2 ? Author.EMPTY : new Author(pair[0], pair[1]);
    }

    static Tag parseTags(final String value) {
        if (value == null) {
            return Tag.EMPTY;
        }
        final String[] tags = value.split("\u0000");
        return tags.length == 0 ? Tag.EMPTY : Tag.of(tags);
    }

    static String formatTags(final Tag tag) {
        return tag.join("\u0000");
    }
}
