/*
 * Tracks one light channel's original level and the last brightness and warmth applied to it.
 * update(true) reads the current level as the target on first enable, then applies the requested
 * levels. setBrightness and setWarmth change one level while keeping the other. update(false) asks
 * the host to restore the target and keeps the target if restoring fails.
 */
package org.zenvovel.eink;

final class LevelController {
    private boolean enabled;
    private boolean pending;
    private boolean rejected;
    private int lastBrightness = -1;
    private int lastWarmth = -1;
    private Object target;
    private final LevelHost host;

    interface LevelHost {
        Object read();

        boolean tryApply(Object channel, int brightness, int warmth);

        boolean isCurrent(Object channel);

        void notifyChanged();
    }

    LevelController(LevelHost host) {
        this.host = host;
    }

    int getLastBrightness() {
        return lastBrightness;
    }

    int getLastWarmth() {
        return lastWarmth;
    }

    private boolean isSame(int brightness, int warmth) {
        // After a rejected attempt nothing counts as the same, so a repeated request is retried.
        return !rejected && lastBrightness == brightness && lastWarmth == warmth;
    }

    private boolean finishPending() {
        // With nothing pending there is nothing to restore. A successful restore clears the last
        // levels to -1.
        if (pending && !host.isCurrent(target)) {
            rejected = true;
            return false;
        }
        lastBrightness = -1;
        lastWarmth = -1;
        pending = false;
        rejected = false;
        return true;
    }

    private boolean setLevels(int brightness, int warmth) {
        if (!enabled || target == null) {
            return false;
        }
        if (isSame(brightness, warmth)) {
            return true;
        }
        // Both levels negative is treated as a request to restore the original target.
        if (brightness < 0 && warmth < 0) {
            return finishPending();
        }
        pending = true;
        // pending is set before the attempt, so even a failed apply leads finishPending to restore
        // the target later.
        rejected = !host.tryApply(target, brightness, warmth);
        if (rejected) {
            return false;
        }
        lastBrightness = brightness;
        lastWarmth = warmth;
        return true;
    }

    boolean setBrightness(int brightness) {
        return setLevels(brightness, lastWarmth);
    }

    boolean setWarmth(int warmth) {
        return setLevels(lastBrightness, warmth);
    }

    void update(boolean enabled, int brightness, int warmth) {
        this.enabled = enabled;
        if (!enabled) {
            // The target is kept when restoring fails, so a later disable tries again.
            if (finishPending()) {
                target = null;
            }
            return;
        }
        if (target == null) {
            target = host.read();
        }
        if (target != null && !isSame(brightness, warmth) && setLevels(brightness, warmth)) {
            host.notifyChanged();
        }
    }
}
