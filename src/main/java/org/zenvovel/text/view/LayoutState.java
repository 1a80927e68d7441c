package org.zenvovel.text.view;

/**
 * What is known of a page's layout: nothing yet, its start, its end, a scroll to perform from
 * the current layout, or a finished layout.
 */
public enum LayoutState {
	nothingToPaint, startIsKnown, endIsKnown, toScrollForward, toScrollBack, ready
}
