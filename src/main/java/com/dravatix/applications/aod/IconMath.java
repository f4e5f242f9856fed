package com.dravatix.applications.aod;

/**
 * Pure layout arithmetic for the notification icon grid.
 *
 * <p>Everything here is side-effect free and takes plain numbers rather than a
 * {@code View} or the system {@code Resources}.
 *
 * <p>Coordinates are device pixels, origin top-left, {@code x} left-to-right,
 * {@code y} top-to-bottom.
 */
public final class IconMath
{
    /**
     * Static helpers only; never instantiated.
     */
    private IconMath() {}

    /**
     * How many icon columns to use. An explicit {@code perRow > 0} always wins; when
     * {@code perRow <= 0} ("Auto") columns are derived from the cell width. The result
     * is capped at {@code maxCount} and is always at least one.
     *
     * @param maxCount the largest icon count to be drawn at once
     * @param perRow   the per-row setting, or 0 for auto
     * @param cell     the cell width the icons must fit inside, px
     * @param icon     rendered icon width, px
     * @param gap      horizontal gap between icons, px
     */
    public static int columns(int maxCount, int perRow, float cell, float icon, float gap)
    {
        // n icons need n*icon + (n-1)*gap, so adding one gap to both sides gives the count. With
        // cell 600, icon 66 and gap 24: 624 / 90 = 6.93, truncated to 6 so a partial column never
        // counts. An explicit perRow is still capped by maxCount.
        int c = (perRow > 0) ? perRow : (int) ((cell + gap) / (icon + gap));
        return Math.max(1, Math.min(c, maxCount));
    }

    /** Rows needed for {@code count} icons at {@code perRow} per row, ceiling div. */
    public static int rows(int count, int perRow)
    {
        // perRow must be positive, which columns() guarantees. 7 icons at 3 per row need 3 rows; 0
        // icons give 0 rows.
        return (count + perRow - 1) / perRow;
    }

    /**
     * Rows that fit in the band {@code [areaTop, areaBottom]}, at least 1. Each row
     * step above the first also eats a {@code rowGap}, so the band holds
     * {@code (areaBottom - areaTop + rowGap) / (itemSize + rowGap)} rows.
     */
    public static int rowsThatFit(float areaTop, float areaBottom, float itemSize, float rowGap)
    {
        // Top 100, bottom 400, item 66, gap 24: (300 + 24) / 90 = 3.6, so 3 rows. A band smaller
        // than one icon, or an inverted one, still yields 1.
        return Math.max(1, (int) ((areaBottom - areaTop + rowGap) / (itemSize + rowGap)));
    }

    /**
     * Left edge of a row. When {@code centerH}, the block is centred within the
     * cell; otherwise it starts at {@code leftStart}. {@code offsetX} shifts the
     * result, which is clamped into {@code [0, cellW - gridW]} so the row never
     * leaves its cell.
     *
     * @param cellW      usable cell width, px
     * @param gridW      width of a full row of columns, px
     * @param rowW       width of this (possibly partial) row, px
     * @param centerH    centre the icon block in the cell when true
     * @param lastRow    whether this is the grid's last row
     * @param lastRowCenter keep the LAST row aligned with the full block instead of
     *                   centring it on its own icons - only meaningful for the last
     *                   row; ignored when {@code centerH} is false
     * @param offsetX    device-px horizontal nudge
     * @param leftStart  left edge of the column grid, px
     */
    public static float rowStartX(float cellW, float gridW, float rowW, boolean centerH,
                                  boolean lastRow, boolean lastRowCenter,
                                  float offsetX, float leftStart)
    {
        // Centre the WHOLE block (every row spans gridW, the widest). The last row
        // spans only rowW; it is centred on its OWN icons (over rowW) instead,
        // unless "centre last row" is on, which keeps it aligned with the block.
        float centreW = (!lastRow || lastRowCenter) ? gridW : rowW;
        // Negative when the centred width exceeds the cell; the clamp below pulls it back to 0.
        float centred = (cellW - centreW) / 2f;
        float basePos = centerH ? centred : leftStart;
        // The upper bound uses gridW, so a row aligned with the block never starts further right
        // than a full row; a centred row is bounded by the width it is centred over. Example:
        // cellW 600, gridW 540, centred 30 plus offsetX 100 gives 130, clamped to 60.
        float boundW = centerH ? centreW : gridW;
        return Math.max(0f, Math.min(basePos + offsetX, Math.max(0f, cellW - boundW)));
    }

    /**
     * Combine one package's observed count with its forwarded counter into the
     * value shown on its icon cell: their sum when {@code additive}, otherwise
     * the larger of the two.
     */
    public static int mergeOwn(int observed, int forwarded, boolean additive)
    {
        return additive ? observed + forwarded : Math.max(observed, forwarded);
    }

    /**
     * The count SHOWN on one package's "+N" overflow chip. Normally just the
     * local {@code visible} count. With {@code fromApp} set, the chip takes the
     * largest of {@code visible}, {@code ownNumber} and {@code appNumber}.
     */
    public static int shownCount(int visible, int ownNumber, int appNumber, boolean fromApp)
    {
        // Without fromApp, both app-reported numbers are ignored.
        return fromApp ? Math.max(Math.max(ownNumber, appNumber), visible) : visible;
    }
}
