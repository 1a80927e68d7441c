/*
 * Declares an empty abstract class with no members or behavior.
 */
package org.zenvovel.eink;

@SuppressWarnings("SpellCheckingInspection")
public abstract class FrontLightPlaceholder {
}
