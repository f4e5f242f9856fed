package com.dravatix.applications.aod;

/**
 * The notification-icon size as a handful of explicit steps. Every caller that
 * needs a size goes through {@link #dp}, so the set of usable sizes is defined in
 * ONE place.
 */
public final class IconSize
{
    private IconSize() {}

    /**
     * Must stay ascending: nearestIndex resolves ties to the smaller size only because it scans
     * upward and replaces on strict improvement.
     */
    public static final int[] STEPS_DP = {5, 8, 10, 12, 14, 16, 18, 20, 24, 28, 32, 40, 48, 64, 80, 96};

    /** Number of selectable sizes. */
    public static int count()
    {
        return STEPS_DP.length;
    }

    /** Size for {@code step}, clamped so a stale or out-of-range index can never throw. */
    public static int dp(int step)
    {
        return STEPS_DP[clampIndex(step)];
    }

    /**
     * Step whose size is closest to {@code dp}; ties resolve to the smaller step.
     */
    public static int nearestIndex(int dp)
    {
        int best = 0;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < STEPS_DP.length; i++)
        {
            // Long arithmetic, so an extreme dp such as Integer.MIN_VALUE cannot overflow the
            // difference.
            long diff = Math.abs((long) STEPS_DP[i] - dp);
            if (diff < bestDiff)
            {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    public static int clampIndex(int step)
    {
        // Negative steps map to the first size, steps past the end to the last.
        return Math.max(0, Math.min(STEPS_DP.length - 1, step));
    }
}
