/*
 * Two sides as enum constants, left and right.
 */
package app.fonts;

public enum Side {
    left, right;
}
