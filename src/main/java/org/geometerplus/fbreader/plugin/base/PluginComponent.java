/*
 * Empty abstract base class with no members or behavior.
 */
package org.geometerplus.fbreader.plugin.base;

public abstract class PluginComponent {}
