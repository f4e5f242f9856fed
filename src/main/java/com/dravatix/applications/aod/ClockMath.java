package com.dravatix.applications.aod;

import java.util.Calendar;

/**
 * Pure clock layout math, free of any android.* API so it can be unit
 * tested on a plain JVM.
 */
public final class ClockMath
{
    private ClockMath() { }

    /** true → render the time line. */
    public static boolean showTime(String mode)
    {
        // Comparing from the literal side makes a null mode mean "not shown".
        return "time".equals(mode) || "time_date".equals(mode);
    }

    /** true → render the date line. */
    public static boolean showDate(String mode)
    {
        return "date".equals(mode) || "time_date".equals(mode);
    }

    /**
     * Horizontal start (left coordinate) for a block of {@code w} px drawn into
     * a band of {@code total} px with {@code margin} px side margins. The block is then
     * clamped so it never runs off screen.
     */
    public static float alignX(float total, float margin, float w, String align)
    {
        float x;
        if ("left".equals(align)) x = margin;
        else if ("right".equals(align)) x = total - w - margin;
        else x = (total - w) / 2f; // center / default
        // Clamp into the margins. If the block is wider than the band, the start is pinned to the
        // left margin. For example, total 1080, margin 32 and w 1100 give max(32, -52) = 32.
        if (x < margin) x = margin;
        if (x > total - w - margin) x = Math.max(margin, total - w - margin);
        return x;
    }

    /**
     * Vertical top of a block within a band of height {@code total} px, leaving
     * {@code ch} + {@code dh} px below it, but never above {@code min}.
     */
    public static float topY(float total, float ch, float dh, float min)
    {
        // Example: total 400, ch 60, dh 30 and min 50 give 310. If total were 100, the result
        // would be min (50).
        return Math.max(min, total - ch - dh);
    }

    /**
     * Height reserved ABOVE the notification-icon row: the larger of the
     * shown time block and the shown date block.
     */
    public static float aboveIconsH(boolean showTime, float timeHeight, float timeMargin, boolean showDate, float dateHeight, float dateMargin)
    {
        float h = 0f;
        // The time contribution is floored at 0 even if the margin is negative.
        if (showTime) h = Math.max(0f, timeHeight + timeMargin);
        if (showDate) h = Math.max(h, dateHeight + dateMargin);
        return h;
    }

    /**
     * Delay before the next clock tick. For a time line, the next minute boundary
     * (offset by a few ms so we always land just PAST the boundary and the formatted
     * time has flipped); for date-only, midnight; otherwise {@code -1}, meaning
     * nothing is scheduled.
     *
     * @param mode  clock mode key
     * @param nowMs current epoch millis (injected for testability)
     * @return ms until next tick, or -1 to not schedule
     */
    public static long nextRefreshMs(String mode, long nowMs)
    {
        if (showTime(mode))
        {
            // Example: nowMs % 60000 = 59990 gives rem 10, so the result is 60 ms. Exactly on a
            // boundary, rem is 60000, so the wait is a full minute plus 50 ms.
            long rem = 60000L - (nowMs % 60000L);
            return rem + 50L;
        }
        if (showDate(mode))
        {
            // Minute-independent — reschedule at midnight (at least 1 s ahead)
            Calendar next = Calendar.getInstance();
            // Calendar uses the default time zone, so the target is local midnight. Adding a day
            // rolls over month and year ends.
            next.setTimeInMillis(nowMs);
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // The 1 s floor keeps the delay positive even if the computed midnight is not ahead of
            // nowMs.
            return Math.max(1000L, next.getTimeInMillis() - nowMs);
        }
        return -1L; // no time or date shown: not minute-driven here
    }
}
