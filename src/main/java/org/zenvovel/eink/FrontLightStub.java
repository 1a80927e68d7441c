/*
 * Declares an empty abstract class with no members.
 */
package org.zenvovel.eink;

public abstract class FrontLightStub {
}
