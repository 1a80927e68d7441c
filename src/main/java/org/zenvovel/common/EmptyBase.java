/*
 * Declares an abstract class with no members, usable only through subclasses.
 */
package org.zenvovel.common;

public abstract class EmptyBase {
}
