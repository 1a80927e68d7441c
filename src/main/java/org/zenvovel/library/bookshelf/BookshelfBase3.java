/*
 * Declares an empty abstract class with no members.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfBase3 {
}
