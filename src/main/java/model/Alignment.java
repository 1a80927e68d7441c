package model;

/**
 * How the lines of a paragraph sit between its indents.
 */
public enum Alignment {
	LEFT, RIGHT, CENTER, JUSTIFY
}
