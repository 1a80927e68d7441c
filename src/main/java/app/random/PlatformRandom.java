/*
 * Provides a java.util.Random taken from RandomStorage, failing at once with a null-check error
 * that names implStorage.get() if the storage yields null.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class PlatformRandom extends RandomBase {
    private final RandomStorage randomStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object obj = this.randomStorage.get();
        Intrinsics.checkNotNull(obj, "implStorage.get()");
        return (Random) obj;
    }
}
