package util;

/**
 * A direction on the page, for moving from one tappable area to the next.
 */
public enum SearchDirection {
	up, down, leftToRight, rightToLeft
}
