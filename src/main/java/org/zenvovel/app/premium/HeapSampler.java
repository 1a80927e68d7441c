/*
 * Periodically records the process's Java heap usage on a background timer. It keeps an immutable
 * snapshot of the recent samples and the peak used value, which readers on other threads can
 * fetch. start schedules a sample every 5 seconds, beginning at once, and each sample rebuilds the
 * snapshot. stop cancels the timer and discards all collected data. Mutating methods are
 * synchronized, while getHeapStats reads the volatile snapshot without locking.
 */
package org.zenvovel.app.premium;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class HeapSampler {
    private final ArrayDeque samples = new ArrayDeque();
    private Timer timer;
    /**
     * Replaced as a whole by each sample; null before the first sample and after stop.
     */
    private volatile Map heapStats;
    private long peakUsedBytes;

    private synchronized void sample(Timer activeTimer) {
        // Ignores ticks from a timer that stop, or a later start, has replaced.
        if (timer != activeTimer) return;
        try {
            final Runtime runtime = Runtime.getRuntime();
            recordSample(System.currentTimeMillis(), runtime.totalMemory(), runtime.freeMemory(), runtime.maxMemory());
        } catch (OutOfMemoryError e) {
            activeTimer.cancel();
            timer = null;
        }
    }

    synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        heapStats = null;
        samples.clear();
        peakUsedBytes = 0;
    }

    synchronized void recordSample(long timestampMillis, long totalBytes, long freeBytes, long maxBytes) {
        // For example, 64 MB committed with 16 MB free records 48 MB used.
        final long usedBytes = totalBytes - freeBytes;
        final LinkedHashMap sample = new LinkedHashMap();
        sample.put("timestamp_ms", timestampMillis);
        sample.put("used_bytes", usedBytes);
        sample.put("committed_bytes", totalBytes);
        sample.put("limit_bytes", maxBytes);
        // Only the 24 most recent samples are kept
        if (samples.size() == 24) samples.removeFirst();
        samples.addLast(Collections.unmodifiableMap(sample));
        // The peak covers every sample since start or stop, including samples already dropped from
        // the deque.
        peakUsedBytes = Math.max(peakUsedBytes, usedBytes);

        final LinkedHashMap stats = new LinkedHashMap();
        stats.put("sampled_peak_used_bytes", peakUsedBytes);
        stats.put("samples", Collections.unmodifiableList(new ArrayList(samples)));
        heapStats = Collections.unmodifiableMap(stats);
    }

    /**
     * Unsynchronized: the volatile field gives the latest complete snapshot, or null.
     */
    Map getHeapStats() {
        return heapStats;
    }

    synchronized void start() {
        if (timer != null) return;
        // A daemon timer, so it does not keep the process alive.
        final Timer newTimer = new Timer("ZalneMex-heap-sampler", true);
        timer = newTimer;
        try {
            newTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sample(newTimer);
                }
            }, 0, 5000);
        } catch (RuntimeException | Error e) {
            newTimer.cancel();
            timer = null;
            throw e;
        }
    }

}
