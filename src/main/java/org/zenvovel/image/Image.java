/*
 * Marker interface with no members; BitmapImage is one implementation.
 */
package org.zenvovel.image;

public interface Image {
}
