package org.zenvovel.library;

import org.zenvovel.book.Author;
import org.zenvovel.book.Tag;

abstract class BookKeyCodec {
    static String formatAuthor(final Author author) {
        return author.name + '\u0000' + author.sortKey;
    }

    static Author parseAuthor(final String value) {
        if (value == null) {
            return Author.NO_AUTHOR;
        }
        final String[] pair = value.split("\u0000");
        return pair.length != 2 ? Author.NO_AUTHOR : new Author(pair[0], pair[1]);
    }

    static Tag parseTags(final String value) {
        if (value == null) {
            return Tag.NO_TAG;
        }
        final String[] tags = value.split("\u0000");
        return tags.length == 0 ? Tag.NO_TAG : Tag.of(tags);
    }

    static String formatTags(final Tag tag) {
        return tag.join("\u0000");
    }
}
