/*
 * Empty abstract class with no fields or methods to inherit.
 */
package org.zenvovel.nativelib.network;

public abstract class NetworkCallbackBase {
}
