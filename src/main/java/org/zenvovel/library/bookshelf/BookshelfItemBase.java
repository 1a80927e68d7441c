/*
 * Declares an empty abstract class with no fields or methods.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfItemBase {
}
