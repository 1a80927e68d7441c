/*
 * Mixes four ints by multiplying by 31 between terms; (1, 2, 3, 4) gives 31810, and large inputs
 * wrap on overflow.
 */
package org.zenvovel.djvu;

public abstract class HashUtils {
    public static int combineHash(int first, int second, int third, int fourth) {
        return (((((first * 31) + second) * 31) + third) * 31) + fourth;
    }
}
