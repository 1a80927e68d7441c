/*
 * Empty abstract class that declares no fields or methods.
 */
package org.zenvovel.nativelib.network;

public abstract class NetworkItemBase {
}
