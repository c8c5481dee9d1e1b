/*
 * One shared instance collects download samples under its own lock. addBitRate appends a sample.
 * The two average getters first drop samples older than a minute, then aggregate the rest. clear
 * empties the list.
 */
package com.akamai.android.sdk.internal;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the bit rate and latency of recent downloads, so CongestionDetector can skip its own probes
 * when enough traffic was measured. Only samples from the last minute are used, at most
 * MAX_SAMPLES of them.
 */
public class AnaBitRateCalculator {

    private static final int MAX_SAMPLES = 10;
    private static final long MAX_AGE_MS = 60 * 1000L;

    private static final AnaBitRateCalculator instance = new AnaBitRateCalculator();

    private static class Sample {
        final long bits;
        final long durationMs;
        final long latencyMs;
        /**
         * Stamped when the sample is built, which happens inside addBitRate.
         */
        final long time = System.currentTimeMillis();

        Sample(long bits, long durationMs, long latencyMs) {
            this.bits = bits;
            this.durationMs = durationMs;
            this.latencyMs = latencyMs;
        }
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    public static AnaBitRateCalculator getInstance() {
        return instance;
    }

    /** Adds one download: bits received in durationMs, with latencyMs until the first byte. */
    public synchronized void addBitRate(long bits, long durationMs, long latencyMs) {
        if (bits <= 0 || durationMs <= 0) {
            return;
        }
        samples.addLast(new Sample(bits, durationMs, latencyMs));
        // Only the count is capped here. Samples that are too old are removed only when an average
        // is read.
        while (samples.size() > MAX_SAMPLES) {
            samples.removeFirst();
        }
    }

    public synchronized void clear() {
        samples.clear();
    }

    /** Bits per millisecond (kbit/s) over the recent samples, or -1 when there are none. */
    public synchronized long getAverageBitRate() {
        dropOld();
        long bits = 0, duration = 0;
        for (Sample s : samples) {
            bits += s.bits;
            duration += s.durationMs;
        }
        // Weighted by duration: 8000 bits in 100 ms plus 2000 bits in 100 ms give 10000 / 200 =
        // 50. Integer division drops any fraction.
        return duration > 0 ? bits / duration : -1;
    }

    /** Mean latency in ms of the recent samples, or -1 when there are none. */
    public synchronized long getAverageRTT() {
        dropOld();
        if (samples.isEmpty()) {
            return -1;
        }
        long total = 0;
        for (Sample s : samples) {
            total += s.latencyMs;
        }
        // Integer mean: latencies of 30 and 45 give 37.
        return total / samples.size();
    }

    private void dropOld() {
        // A sample exactly 60 s old is kept; only older samples are removed.
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        for (Iterator<Sample> it = samples.iterator(); it.hasNext(); ) {
            if (it.next().time < oldest) {
                it.remove();
            }
        }
    }
}
