/*
 * Declares an empty abstract base type with no fields or methods.
 */
package org.zenvovel.app.bookmark;

public abstract class BookmarkBase {
}
