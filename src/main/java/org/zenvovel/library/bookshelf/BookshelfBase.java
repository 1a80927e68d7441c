/*
 * Empty abstract base class that declares no fields, constructors or methods.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfBase {
}
