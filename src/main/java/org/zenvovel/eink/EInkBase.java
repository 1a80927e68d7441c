/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package org.zenvovel.eink;

public abstract class EInkBase {
}
