/*
 * Declares an empty abstract class that can only be subclassed.
 */
package org.geometerplus.fbreader.plugin.base;

public abstract class PluginStub
{
}
