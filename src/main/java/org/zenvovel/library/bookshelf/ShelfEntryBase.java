/*
 * Empty abstract base type with no members or behavior.
 */
package org.zenvovel.library.bookshelf;

public abstract class ShelfEntryBase {
}
