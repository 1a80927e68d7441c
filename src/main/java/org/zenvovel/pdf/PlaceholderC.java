package org.zenvovel.pdf;

/**
 * Empty placeholder class.
 */
public abstract class PlaceholderC {
}
