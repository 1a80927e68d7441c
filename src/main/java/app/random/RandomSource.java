/*
 * Abstract source of random ints whose default is created once, by the platform RandomProvider,
 * when the class initializes. SerializedRandom holds no state and forwards each call to that
 * default, giving a serializable handle to it.
 */
package app.random;

import java.io.Serializable;

import platform.RandomProvider;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomSource {

   private static final RandomSource platformRandom = RandomProvider.instance.createRandom();

    public abstract int nextInt();

    public abstract int nextIntUntil(int limit);

    public static RandomSource getDefault() {
        return platformRandom;
    }

    public static final class SerializedRandom extends RandomSource implements Serializable {
        /**
         * The marker argument is ignored; this constructor only reaches the private one.
         */
        public SerializedRandom(DefaultConstructorMarker marker) {
            this();
        }

        private SerializedRandom() {}

        @Override
        public int nextInt() {
            return RandomSource.getDefault().nextInt();
        }

        @Override
        public int nextIntUntil(int limit) {
            return RandomSource.getDefault().nextIntUntil(limit);
        }
    }

    public static final SerializedRandom defaultInstance = new SerializedRandom(null);
}
