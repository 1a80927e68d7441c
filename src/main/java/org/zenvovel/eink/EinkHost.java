/*
 * An abstract type with no members or behaviour.
 */
package org.zenvovel.eink;

public abstract class EinkHost {
}
