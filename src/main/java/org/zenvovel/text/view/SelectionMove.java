package org.zenvovel.text.view;

/**
 * Where the page should scroll while a selection cursor is dragged: on, back, or not at all.
 */
public enum SelectionMove {
	forward, back, none
}
