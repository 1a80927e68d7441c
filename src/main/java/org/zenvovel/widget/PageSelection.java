/*
 * An abstract type with no members of its own.
 */
package org.zenvovel.widget;

public abstract class PageSelection {
}
