package base;

/**
 * Marker superclass of the value classes that were records (equals, hashCode and toString over
 * their fields are written in each subclass). Declares no members.
 */
public abstract class BaseKey {
}
