/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfBase4 {
}
