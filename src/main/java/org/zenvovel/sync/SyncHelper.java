/*
 * An abstract class with no members, so it cannot be instantiated.
 */
package org.zenvovel.sync;

public abstract class SyncHelper {
}
