package com.dravatix.applications.aod;

/**
 * Mapping between the anti-burn-in shift period (minutes) and its
 * slider/index form: the period is an index into a fixed step table.
 */
public final class ShiftMinutes {

    /** Valid shift periods in minutes, index 0 .. {@link #count()}-1. */
    public static final int[] STEPS_MIN = {1, 2, 10, 20};

    private ShiftMinutes() {}

    /** Number of valid steps. */
    public static int count() { return STEPS_MIN.length; }

    /** Clamp an arbitrary index (e.g. raw SeekBar progress) into the valid range. */
    public static int clampIndex(int idx) {
        // Examples: -3 → 0 and 9 → 3.
        return Math.max(0, Math.min(STEPS_MIN.length - 1, idx));
    }

    /** Minutes for an index (clamped). */
    public static int min(int idx) { return STEPS_MIN[clampIndex(idx)]; }

    /**
     * Index of the step nearest the requested period, so a stored value always
     * lands on a real step. Ties resolve to the lower index ({@code <} not {@code <=}).
     */
    public static int nearestIndex(int periodMin) {
        int best = 0;
        long bestDelta = Long.MAX_VALUE;
        for (int i = 0; i < STEPS_MIN.length; i++) {
            // Computing in long keeps the difference from overflowing when periodMin is near
            // Integer.MIN_VALUE.
            long d = Math.abs((long) STEPS_MIN[i] - periodMin);
            // Examples: 15 min → deltas 14, 13, 5, 5 → index 2 (10 min). 6 min → deltas 5, 4, 4,
            // 14 → index 1 (2 min).
            if (d < bestDelta) { bestDelta = d; best = i; }
        }
        return best;
    }
}
