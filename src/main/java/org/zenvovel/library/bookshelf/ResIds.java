/*
 * Holds Android plural resource identifiers as static ints; CatalogTreeItem uses pluralLowerC for
 * its subtitle.
 */
package org.zenvovel.library.bookshelf;

public abstract class ResIds {
	public static int pluralLowerA = 2131755008;
	public static int pluralLowerB = 2131755009;
	public static int pluralLowerC = 2131755016;
}
