package util;

/**
 * One of the three pages the reader keeps laid out: the one before the shown page, the shown
 * page, and the one after it.
 */
public enum PageSide {
	previous, current, next
}
