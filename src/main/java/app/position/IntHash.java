/*
 * Folds one int into a running hash as hash * 31 + item, wrapping on overflow.
 */
package app.position;

public abstract class IntHash {

    public static int combineHash(int hash, int item) {
        return hash * 31 + item;
    }
}
