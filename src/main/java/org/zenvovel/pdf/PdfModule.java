/*
 * Declares an empty abstract class with no members.
 */
package org.zenvovel.pdf;

public abstract class PdfModule {
}
