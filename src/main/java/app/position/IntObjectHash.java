/*
 * Folds three ints and an object (null counts as 0) into a hash, multiplying by 31 at each step:
 * seed 1 with items 2, 3 and null gives ((1*31+2)*31+3)*31 = 31806.
 */
package app.position;

import java.util.Objects;

public abstract class IntObjectHash {

    public static int combineHash(
        int hash,
        int item0,
        int item1,
        Object item2
    ) {
        return ((hash * 31 + item0)
            * 31 + item1)
            * 31 + Objects.hashCode(item2);
    }
}
