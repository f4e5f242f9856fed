package com.dravatix.applications.aod;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Snapshot of the clock-cosmetic settings (mode/font/align/size/offset),
 * parsed from the prefs in one place with the dp→px conversion done once.
 */
public final class ClockLayout
{
    /**
     * These defaults apply only to instances not built through from().
     */
    public boolean showTime = false;
    public boolean showDate = false;
    public float timeSizePx = 28f;
    public float dateSizePx = 16f;
    public String timeFont = "normal";
    public String dateFont = "normal";
    public String timeAlign = "center";
    public String dateAlign = "center";
    public float timeOffsetPx = 44f;
    public float dateOffsetPx = 16f;

    /** Resolve every setting from {@code ctx} (prefs + density in one place). */
    public static ClockLayout from(Context ctx)
    {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final float density = dm.density;
        ClockLayout L = new ClockLayout();
        final String mode = Prefs.clockMode(ctx);
        L.showTime = ClockMath.showTime(mode);
        L.showDate = ClockMath.showDate(mode);
        // Text sizes scale with scaledDensity (font scale), at least 8 px
        L.timeSizePx = Math.max(8f, Prefs.clockTimeSizeDp(ctx) * dm.scaledDensity);
        L.dateSizePx = Math.max(8f, Prefs.clockDateSizeDp(ctx) * dm.scaledDensity);
        L.timeFont = Prefs.clockTimeFont(ctx);
        L.dateFont = Prefs.clockDateFont(ctx);
        L.timeAlign = Prefs.clockTimeAlign(ctx);
        L.dateAlign = Prefs.clockDateAlign(ctx);
        // Offsets use density rather than scaledDensity, so the font-scale setting does not move
        // them. For example, 16 dp at density 2.75 gives 44 px.
        L.timeOffsetPx = Prefs.clockTimeOffsetDp(ctx) * density;
        L.dateOffsetPx = Prefs.clockDateOffsetDp(ctx) * density;
        return L;
    }

    /** Map a font key to its {@link Typeface}. */
    public static Typeface typeface(String key)
    {
        if ("light".equals(key)) return Typeface.create("sans-serif-light", Typeface.NORMAL);
        if ("medium".equals(key)) return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if ("condensed".equals(key)) return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        if ("serif".equals(key)) return Typeface.SERIF;
        if ("monospace".equals(key)) return Typeface.MONOSPACE;
        // Any other key, including "normal" and null, gives the default typeface.
        return Typeface.DEFAULT;
    }
}
