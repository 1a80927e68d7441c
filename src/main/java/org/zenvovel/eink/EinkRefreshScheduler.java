/*
 * Delays e-ink refresh callbacks until the display controller's state file reports idle. When that
 * file cannot be used, it falls back to a fixed delay. postRefresh queues a PendingRefresh on a
 * single-thread executor. drainPending reads the state every 50 ms and posts each ready refresh to
 * its Handler. Once fastMode is set, it stays set, and later refreshes are posted with a plain 700
 * ms delay.
 */
package org.zenvovel.eink;

import android.os.Handler;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class EinkRefreshScheduler {

    private static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Only tasks on the single scheduler thread touch this list, so the plain list needs no
     * locking.
     */
    private static final List pending = new ArrayList();
    private static volatile boolean fastMode;

    static final class PendingRefresh {
        final FutureTask task;
        final long deadline;
        final long createdAt = SystemClock.uptimeMillis();
        long readyAt;

        PendingRefresh(Handler handler, Runnable refreshAction) {
            // The fallback target time is 700 ms after creation. readyAt starts there and is reset
            // to it in fast mode.
            deadline = createdAt + 700L;
            readyAt = deadline;
            task = new FutureTask(() -> postNow(handler, refreshAction), null);
        }

        private void postNow(Handler handler, Runnable action) {
            handler.postAtTime(action, readyAt);
        }

        boolean isReady(int lightState, long now) {
            // state '1' postpones the refresh until the controller reports '0' again
            if (lightState == '1') {
                // -1 records that the controller was seen busy. The next idle reading sets readyAt
                // to now+100. Example: idle seen at 1000 gives readyAt 1100, and the refresh fires
                // on the first poll at or after 1100. A refresh that never sees '1' keeps readyAt
                // at its deadline.
                readyAt = -1L;
                return false;
            }
            if (readyAt < 0) {
                readyAt = now + 100L;
            }
            return now >= readyAt;
        }
    }

    public static Future postRefresh(Handler handler, Runnable refreshAction) {
        if (fastMode) {
            handler.postDelayed(refreshAction, 700L);
            return null;
        }
        final PendingRefresh refresh = new PendingRefresh(handler, refreshAction);
        scheduler.execute(() -> {
            if (refresh.task.isCancelled()) return;
            if (fastMode) {
                refresh.task.run();
                return;
            }
            pending.add(refresh);
            // Only the entry that makes the list non-empty starts a drain loop. The loop
            // reschedules itself while entries remain, so no second loop starts.
            if (pending.size() == 1) {
                scheduler.execute(() -> drainPending());
            }
        });
        // Callers cancel through this FutureTask. A cancelled entry is skipped before it is
        // queued, or dropped by the next drain.
        return refresh.task;
    }

    public static boolean isCancelled(PendingRefresh p) {
        return p.task.isCancelled();
    }

    private static void drainPending() {
        pending.removeIf(new CancelledTaskFilter());
        if (pending.isEmpty()) return;
        int state = -1;
        try (FileInputStream stream = new FileInputStream("/sys/devices/platform/ebc-dev/ebc_state")) {
            state = stream.read();
        } catch (IOException | SecurityException ignored) {
        }
        // any other value means the controller state is unavailable; stop waiting for it from now on
        if (state != '0' && state != '1') {
            fastMode = true;
        }
        final long now = SystemClock.uptimeMillis();
        for (Iterator it = pending.iterator(); it.hasNext(); ) {
            PendingRefresh refresh = (PendingRefresh) it.next();
            if (!fastMode && !refresh.isReady(state, now)) {
                // A refresh still waiting 5000 ms after creation switches on fastMode. That also
                // releases every later entry in this same pass.
                if (now - refresh.createdAt >= 5000L) {
                    fastMode = true;
                } else {
                    continue;
                }
            }
            if (fastMode) {
                // postAtTime then fires 700 ms after creation, or at once if that time has passed.
                refresh.readyAt = refresh.deadline;
            }
            refresh.task.run();
            it.remove();
        }
        if (!pending.isEmpty()) {
            scheduler.schedule(() -> drainPending(),
                50L, TimeUnit.MILLISECONDS);
        }
    }
}
