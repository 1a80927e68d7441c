/*
 * Declares an empty abstract class that has no fields or methods.
 */
package org.zenvovel.library.bookshelf;

public abstract class ShelfMarkerL {
}
