/*
 * Empty abstract base type with no members and no behaviour of its own.
 */
package org.zenvovel.library.bookshelf;

public abstract class Marker {}
