package com.dravatix.applications.aod;

import android.content.Context;

/**
 * The selectable screen-on durations.
 */
public final class LightDuration
{
    private LightDuration() {}

    /** Selectable durations, in seconds, in order. */
    public static final int[] STEPS_SEC =
        {60, 120, 300, 600, 900, 1200, 1800, 2700, 3600, 5400, 7200, 10800};

    public static int count()
    {
        return STEPS_SEC.length;
    }

    /** Duration for {@code step}, clamped so a stale index can never throw. */
    public static int seconds(int step)
    {
        return STEPS_SEC[clampIndex(step)];
    }

    public static int clampIndex(int step)
    {
        return Math.max(0, Math.min(STEPS_SEC.length - 1, step));
    }

    /**
     * Index of the duration closest to {@code seconds}; ties resolve to the
     * shorter duration.
     */
    public static int nearestIndex(int seconds)
    {
        int best = 0;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < STEPS_SEC.length; i++)
        {
            // Long arithmetic keeps the difference from overflowing for extreme inputs.
            long diff = Math.abs((long) STEPS_SEC[i] - seconds);
            if (diff < bestDiff)
            {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /** Picker label for {@code step}. */
    public static String label(Context c, int step)
    {
        return labelForSeconds(c, seconds(step));
    }

    /**
     * Human-readable label for an arbitrary duration, rounded to whole minutes
     * (at least one).
     */
    public static String labelForSeconds(Context c, int seconds)
    {
        // Rounds half up to whole minutes: 89 s gives 1 min and 90 s gives 2 min. Anything under
        // 30 s, 0 or negative is raised to 1.
        int min = Math.max(1, Math.round(seconds / 60f));
        if (min < 60)
        {
            return c.getString(R.string.dur_min, min);
        }
        // 5400 s is 90 min, which gives 1 h and 30 min; 7200 s is 120 min, which gives 2 h
        // exactly.
        int h = min / 60;
        int m = min % 60;
        return (m == 0)
            ? c.getString(R.string.dur_h, h)
            : c.getString(R.string.dur_h_min, h, m);
    }
}
