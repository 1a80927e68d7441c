/*
 * Empty abstract base type; it declares no state and no behavior.
 */
package org.zenvovel.filesystem;

public abstract class AbstractFileNode {
}
