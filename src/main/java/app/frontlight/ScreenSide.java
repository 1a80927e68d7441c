/*
 * Names the two horizontal sides of the screen, left and right.
 */
package app.frontlight;

public enum ScreenSide {
    left,
    right,
}
