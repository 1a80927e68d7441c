/*
 * Declares an empty abstract class with no members, fields or behaviour of its own.
 */
package org.zenvovel.book;

public abstract class BookEvents {
}
