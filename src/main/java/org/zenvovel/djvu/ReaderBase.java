/*
 * Abstract class with no fields or methods.
 */
package org.zenvovel.djvu;

public abstract class ReaderBase {
}
