/*
 * Drives a two-valued device inversion setting (0 or 1) through InversionDevice and records what
 * it changed in InversionStorage, so a later session can undo it. apply reads the original value
 * once and then writes either that value or its flipped bit, persisting the pair before each
 * write. restore writes the original back only if the device still shows what this instance
 * applied. Every write is read back and checked, and any failure sets a lasting flag, after which
 * apply returns false without touching the device.
 */
package org.zenvovel.eink;

final class InversionController {
    interface InversionStorage {
        int[] loadState();
        void saveState(int originalValue, int appliedValue);
        void clear();
    }

    interface InversionDevice {
        int read() throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
        void write(int value) throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
    }

    private final InversionDevice device;
    private final InversionStorage storage;
    /**
     * True from the first successful read of the original value until a completed restore; restore
     * resets it, so the next apply reads the original afresh.
     */
    private boolean initialized;
    private boolean failed;
    private int originalValue;
    private int appliedValue;

    InversionController(InversionDevice device, InversionStorage storage) {
        this.device = device;
        this.storage = storage;
    }

    boolean apply(boolean inverted) throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        if (failed) {
            return false;
        }
        try {
            boolean wasInitialized = initialized;
            if (!wasInitialized) {
                // undo a value left applied by an earlier session before reading the original
                int[] persisted = storage.loadState();
                if (persisted != null) {
                    if (readValue() == persisted[1]) {
                        writeValue(persisted[0]);
                    }
                    storage.clear();
                }
                originalValue = readValue();
                initialized = true;
            }
            // XOR with 1 flips the bit: an original of 0 gives 1 when inverted, and an original of
            // 1 gives 0. Not inverted keeps the original.
            int expected = inverted ? originalValue ^ 1 : originalValue;
            // Skips the write only when this instance already applied the same value and the
            // device still reports it. The first call after initialization always writes, even if
            // the value already matches.
            if (wasInitialized && appliedValue == expected && readValue() == expected) {
                return true;
            }

            // State is saved before the write, so if the process dies mid-change, the next
            // session's loadState still finds it and can undo the change.
            storage.saveState(originalValue, expected);
            appliedValue = expected;
            writeValue(expected);
            return true;
        } catch (Exception throwable) {
            // On failure the controller is disabled and the original value is put back. Any error
            // from that attempt is attached to the first exception, which is then rethrown.
            failed = true;
            try {
                restore();
            } catch (Exception restoreFailure) {
                throwable.addSuppressed(restoreFailure);
            }
            throw throwable;
        }
    }

    void restore() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        if (!initialized) {
            return;
        }
        try {
            // If the device no longer shows the applied value, something else changed it and it is
            // left as it is, though storage is still cleared.
            if (readValue() == appliedValue) {
                writeValue(originalValue);
            }
            storage.clear();
            initialized = false;
        } catch (Exception throwable) {
            failed = true;
            try {
                // This fallback writes the original directly, without writeValue's read-back
                // check, because readValue itself may be what failed.
                device.write(originalValue);
            } catch (Exception restoreFailure) {
                throwable.addSuppressed(restoreFailure);
            }
            throw throwable;
        }
    }

    private int readValue() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        int value = device.read();
        // Any reading other than 0 or 1 counts as a failure, which keeps the XOR in apply between
        // the two valid states.
        if (value != 0 && value != 1) {
            throw new IllegalStateException("Invalid native inversion: " + value);
        }
        return value;
    }

    private void writeValue(int value) throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        device.write(value);
        if (readValue() != value) {
            throw new IllegalStateException("Native inversion write was not applied");
        }
    }

}
