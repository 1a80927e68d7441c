/*
 * Declares a public abstract class with no members or behaviour.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfBase2 {
}
