/*
 * Empty abstract base type with no members, state or behavior.
 */
package org.zenvovel.library.bookshelf;

public abstract class AbstractBookshelfItem {
}
