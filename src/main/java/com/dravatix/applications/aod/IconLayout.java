package com.dravatix.applications.aod;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Snapshot of the notification-icon layout settings, read from {@link Prefs}.
 */
public final class IconLayout
{
    /** Icon edge length, device px. */
    public int sizePx = 96;
    /** Tinted circle behind each glyph. */
    public boolean plate = false;
    /** Black plate/glyph (see {@link Prefs#iconTint}); meaningless without {@link #plate}. */
    public boolean lightPlate = false;
    /** Sit on top of the black-out instead of under it. */
    public boolean overUi = false;
    /** Centre the icon block horizontally. */
    public boolean centerH = true;
    /** Keep the LAST row aligned with the full block instead of centring it on its own icons
     *  (only when {@link #centerH}). */
    public boolean lastRowCenter = true;
    /** Extra horizontal nudge, device px, on top of {@link #centerH}. */
    public int offsetXPx = 0;
    /** The element the icon block is anchored to. */
    public String yAnchor = "camera";
    /** Extra vertical nudge, device px, added on top of the anchored position. */
    public int offsetYPx = 0;
    /** Icons per row; 0 = as many as fit. */
    public int perRow = 0;
    /** Horizontal gap between icons, device px. */
    public int gapPx = 24;
    /** Vertical gap between rows, device px. */
    public int rowGapPx = 24;
    /** Hard ceiling on icons shown. */
    public int maxIcons = 12;
    /** Keep icons out of the black-out area. */
    public boolean clipToBlackout = true;
    /** Show the "+N" overflow chip after {@link #maxIcons}. */
    public boolean count = true;
    /** Keep the "+N" chip visible at all times. */
    public boolean countAlways = false;
    /** Font size of the "+N" text, device px. */
    public int countTextPx = 30;
    /** Badge the "+N" chip (else plain text). */
    public boolean countBadge = false;

    /** Snapshot of every {@code icon_*} preference, converting dp settings to
     *  this display's pixels. {@link #overUi} is left for the caller to set. */
    public static IconLayout from(Context context)
    {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // Converts dp settings to device px; at density 2.75, a 24 dp setting gives 66 px.
        float d = m.density;
        IconLayout l = new IconLayout();

        // Floored at 2px so the icon stays visible at the smallest size.
        l.sizePx = Math.max(Math.round(2f * d),
                            Math.round(Prefs.iconSizeDp(context) * d));
        l.plate = Prefs.iconPlate(context);
        // Only the exact tint value "black" selects the light plate; any other value, null
        // included, gives false.
        l.lightPlate = "black".equals(Prefs.iconTint(context));

        l.centerH = Prefs.iconCenterH(context);
        l.lastRowCenter = Prefs.iconLastRowCenter(context);
        l.offsetXPx = Math.round(Prefs.iconOffsetXDp(context) * d);
        l.yAnchor = Prefs.iconYAnchor(context);
        l.offsetYPx = Math.round(Prefs.iconOffsetYDp(context) * d);
        // Passed through unchanged; 0 or below means auto columns in IconMath.columns.
        l.perRow = Prefs.iconPerRow(context);
        l.gapPx = Math.round(Prefs.iconGapDp(context) * d);
        l.rowGapPx = Math.round(Prefs.iconRowGapDp(context) * d);

        // Floored at 1 so a zero or negative setting still leaves room for one icon.
        l.maxIcons = Math.max(1, Prefs.iconMax(context));
        l.clipToBlackout = Prefs.iconClip(context);

        l.count = Prefs.iconCount(context);
        l.countAlways = Prefs.iconCountAlways(context);
        // Text, so sp: it scales with the system font-size setting.
        l.countTextPx = Math.max(8, Math.round(
            Prefs.iconCountSizeDp(context) * m.scaledDensity));
        // The text size above is also floored, at 8 px, so the chip text stays readable.
        l.countBadge = Prefs.iconCountBadge(context);
        return l;
    }

    /**
     * Covers placement and count settings only; sizePx, plate, lightPlate and overUi are left out.
     */
    @Override
    public String toString()
    {
        return "center=" + centerH + " lastRowCenter=" + lastRowCenter + " dx=" + offsetXPx
            + " anchor=" + yAnchor + " dy=" + offsetYPx
            + " perRow=" + perRow + " gap=" + gapPx + " rowGap=" + rowGapPx
            + " max=" + maxIcons + " clip=" + clipToBlackout
            + " count=" + count + " always=" + countAlways
            + " countPx=" + countTextPx + " badge=" + countBadge;
    }
}
