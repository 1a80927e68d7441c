package app.model;

/**
 * An item that {@link app.display.DisplayOptions} checks with accepts() and binds to a view with
 * bindView(). It carries no state of its own; concrete items extend it.
 */
public class DisplayItem {
}
