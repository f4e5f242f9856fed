/*
 * Draws a full-screen overlay: an animated colour glow around the camera rectangle, as a dot near
 * the top or along a rounded-rect inset of the screen, and optionally a black fill over the top of
 * the screen with an icon grid, count labels and a clock. The setters store state and recompute
 * cached geometry, such as the edge path and the icon grid position, then invalidate. onDraw only
 * reads that state. start() sets the animation zero time, after which every onDraw that draws glow
 * queues the next frame itself, either on vsync or through a delayed tick, until stop() clears
 * running. The icon layout depends on screen size, camera bottom, blackout fraction and clock font
 * metrics, so each setter that changes one of these calls layoutIcons again.
 */
package com.dravatix.applications.aod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Draws the highlight glow, plus optional icons and clock.
 *
 * Styles:
 * - ring:  glow ring around the camera cutout.
 * - dot:   small pulsing dot at the top of the screen, at a configurable horizontal position.
 * - edge:  bezel glow along rounded-rect screen edges.
 * - icons: no glow, only icons and clock.
 *
 * Animations:
 * - flash:  bright for 55% of the cycle, then off.
 * - steady: constant alpha.
 * - pulse:  continuous pulse.
 * - rotate: rotating gradient (ring and edge only).
 *
 * Battery:
 * - eco mode caps animation to ~15 fps.
 * - steady animation posts delayed frames instead of vsync frames.
 */
public class GlowRendererView extends View
{
    /**
     * Share of the screen height covered by the black fill when full blackout is off; it also
     * bounds the icon grid when clipToBlackout is set.
     */
    private static final float BLACKOUT_PARTIAL_FRACTION = 0.66f;

    /**
     * Height share of the black fill, either 1.0 or BLACKOUT_PARTIAL_FRACTION; only
     * setBlackoutFull changes it.
     */
    private float blackout_fraction = 1.0f;

    /**
     * Shared by every glow style, so the draw methods reset what they change: drawDot restores
     * STROKE style, the stroke helpers restore alpha 255 and the shader is cleared after rotate
     * draws.
     */
    private final Paint paint;
    private final Paint black_paint;
    /**
     * Rebuilt by rebuildPaths from the screen size and stroke width, so it must be refreshed
     * whenever either changes.
     */
    private final Path edge_path = new Path();
    private final RectF edge_rect = new RectF();
    /**
     * Reused on every ring frame so onDraw allocates no rectangle.
     */
    private final RectF ring_rect = new RectF();

    /**
     * Style and animation are matched by string equality; an unknown style draws the ring and an
     * unknown animation pulses.
     */
    private String style = "ring";
    private String anim = "pulse";
    private int color = Prefs.DEFAULT_COLOR;
    private boolean eco = false;
    private int speed_ms = 1600;
    private float stroke_px = 12f;
    private int dot_x_percent = 50;

    /**
     * Camera cutout in screen pixels; the ring is drawn around it and the default icon anchor sits
     * below its bottom.
     */
    private Rect camera = new Rect();
    private int screen_w = 1080, screen_h = 2340;
    private float shift_x = 0, shift_y = 0; // drawing offset (px)
    private boolean blackout = false;
    /**
     * Kept in 0..1; it scales the glow alpha and fades the icons and clock.
     */
    private float element_visibility = 1.0f;

    /**
     * Gates both drawing and frame scheduling; when false, onDraw queues no further frames.
     */
    private boolean running = false;
    /**
     * Animation zero time; phase is measured from here.
     */
    private long start_elapsed = 0;
    /**
     * Elapsed time of the last glow frame computed, used by the eco throttle; start() resets it to
     * 0 so the first frame is not held.
     */
    private long last_frame = 0;

    /**
     * Cached gradient for the rotate animation, rebuilt by ensureSweep when null or when the
     * colour has changed.
     */
    private SweepGradient sweep;
    private int sweep_color = 0;
    private final Matrix sweep_matrix = new Matrix();

    // Overlay icons and clock
    private List<Bitmap> icons = null;
    /**
     * Indexed like the icon list; it may be null or shorter, which drawIcons checks before
     * reading.
     */
    private int[] icon_counts = null;
    private IconLayout icon_cfg = new IconLayout();
    private int icon_px = 96;
    private int icon_cols = 1;
    private int icon_rows = 1;
    /**
     * Number of icons actually drawn, which can be fewer than the list size when rows are cut to
     * fit.
     */
    private int icon_count = 0;
    private float icon_gap = 16f;
    private float icon_row_gap = 16f;
    /**
     * Extra cell height under each icon reserved for its count label, 0 when counts are off.
     */
    private float icon_badge_h = 0f;
    /**
     * Grid top in screen pixels before the shift is added; the clock is also positioned from it.
     */
    private float icon_top = 0f;
    private float icons_bottom = 0f;
    private final Paint icon_paint = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    private final Paint plate_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint count_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badge_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ascent is stored as a positive value, so ascent plus descent is the text height.
     */
    private float count_ascent = 0f, count_descent = 0f;
    private final RectF icon_rect = new RectF();
    private final RectF badge_rect = new RectF();
    private ClockLayout clock_cfg = new ClockLayout();
    private String time_text = null;
    private String date_text = null;
    private final Paint time_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint date_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float time_ascent = 0f, time_descent = 0f;
    private float date_ascent = 0f, date_descent = 0f;

    /**
     * Tick used for delayed frames, both for the steady animation and for eco holds.
     */
    private final Runnable frame_tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick that arrives after stop() does nothing.
            if (running) invalidate();
        }
    };

    public GlowRendererView(Context c)
    {
        super(c);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        black_paint = new Paint();
        black_paint.setStyle(Paint.Style.FILL);
        black_paint.setColor(Color.BLACK);
        count_paint.setColor(0xFFF2F2F2);
        count_paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Default count text size of 13 sp; setIcons replaces it with the layout's size.
        count_paint.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics fm = count_paint.getFontMetrics();
        // FontMetrics ascent is negative above the baseline, hence the negation.
        count_ascent = -fm.ascent;
        count_descent = fm.descent;
        time_paint.setColor(0xFFF2F2F2);
        date_paint.setColor(0xFFF2F2F2);
    }

    public void configure(String style, String anim, int color, boolean eco,
                          int speed_ms, float width_px, int dot_x_percent)
    {
        this.style = style != null ? style : "ring";
        this.anim = anim != null ? anim : "pulse";
        this.color = color;
        this.eco = eco;
        // A floor of 300 ms keeps the phase period positive, so the modulo in onDraw never divides
        // by zero.
        this.speed_ms = Math.max(300, speed_ms);
        this.stroke_px = Math.max(2f, width_px);
        // Clamped to a percentage; for example 140 becomes 100 and -5 becomes 0.
        this.dot_x_percent = Math.max(0, Math.min(100, dot_x_percent));
        // The edge inset follows the stroke width.
        rebuildPaths();
        // Dropping the gradient makes ensureSweep rebuild it on the next rotate frame.
        this.sweep = null;
        int layer_type = "icons".equals(this.style) ? LAYER_TYPE_NONE : LAYER_TYPE_HARDWARE;
        // The layer type is switched only when it differs from the current one.
        if (getLayerType() != layer_type) setLayerType(layer_type, null);
        invalidate();
    }

    public void setGeometry(Rect camera_px, Point screen_px)
    {
        // The Rect is copied, so later changes to the caller's Rect do not move the ring.
        this.camera = new Rect(camera_px);
        this.screen_w = screen_px.x;
        this.screen_h = screen_px.y;
        // The edge path and the icon position both depend on the screen size, and the default icon
        // anchor also depends on the camera bottom.
        rebuildPaths();
        layoutIcons();
        invalidate();
    }

    public void setShift(float x, float y)
    {
        // The shift is applied at draw time (canvas translate for the glow, added coordinates for
        // icons and clock), so no relayout is needed.
        this.shift_x = x;
        this.shift_y = y;
        invalidate();
    }

    public void start()
    {
        running = true;
        // Each start restarts the animation at phase 0.
        start_elapsed = SystemClock.elapsedRealtime();
        last_frame = 0;
        // Called after running is set, because refreshClock returns early while not running.
        refreshClock();
        // Only the first frame is requested here; onDraw queues the following ones.
        postInvalidateOnAnimation();
    }

    public void stop()
    {
        running = false;
        // Drops any pending tick; the invalidate then redraws without glow, since onDraw returns
        // before the glow when not running.
        removeCallbacks(frame_tick);
        refreshClock();
        invalidate();
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setBlackoutFull(boolean fullScreen)
    {
        float fraction = fullScreen ? 1.0f : BLACKOUT_PARTIAL_FRACTION;

        // Relayout happens only on a real change, because the bottom anchor and the row fit depend
        // on the fraction.
        if (Float.compare(blackout_fraction, fraction) != 0)
        {
            blackout_fraction = fraction;
            layoutIcons();
            invalidate();
        }
    }

    public void setBlackout(boolean blackout)
    {
        if (this.blackout != blackout)
        {
            this.blackout = blackout;
            invalidate();
        }
    }

    public void setElementVisibility(float visibility)
    {
        // Clamped to 0..1, so for example 1.3 is treated as 1.
        float clamped = Math.max(0f, Math.min(1f, visibility));

        if (this.element_visibility != clamped)
        {
            this.element_visibility = clamped;
            invalidate();
        }
    }

    public void setIcons(List<Bitmap> bitmaps, int[] counts, IconLayout layout)
    {
        // An empty list is stored as null, so icons == null is the single "nothing to show" test
        // used by onDraw and layoutIcons.
        this.icons = (bitmaps == null || bitmaps.isEmpty()) ? null : new ArrayList<>(bitmaps);
        this.icon_counts = counts;
        this.icon_cfg = (layout != null) ? layout : new IconLayout();
        // Icon size has a floor of 24 px.
        this.icon_px = Math.max(24, this.icon_cfg.sizePx);
        count_paint.setTextSize(Math.max(8f, this.icon_cfg.countTextPx));
        // Metrics are refreshed before layoutIcons, because the label height in the layout is
        // computed from them.
        Paint.FontMetrics fm = count_paint.getFontMetrics();
        count_ascent = -fm.ascent;
        count_descent = fm.descent;
        layoutIcons();
        refreshClock();
        invalidate();
    }

    public void clearIcons()
    {
        this.icons = null;
        this.icon_counts = null;
        this.icon_count = 0;
        this.icons_bottom = 0f;
        refreshClock();
        invalidate();
    }

    public void setClock(ClockLayout cfg)
    {
        // A null layout falls back to the defaults.
        this.clock_cfg = (cfg != null) ? cfg : new ClockLayout();
        time_paint.setTypeface(ClockLayout.typeface(this.clock_cfg.timeFont));
        time_paint.setTextSize(Math.max(8f, this.clock_cfg.timeSizePx));
        date_paint.setTypeface(ClockLayout.typeface(this.clock_cfg.dateFont));
        date_paint.setTextSize(Math.max(8f, this.clock_cfg.dateSizePx));
        // Font metrics are recomputed before layoutIcons, because the clock height reserved above
        // the grid comes from them.
        Paint.FontMetrics ft = time_paint.getFontMetrics();
        time_ascent = -ft.ascent;
        time_descent = ft.descent;
        Paint.FontMetrics fd = date_paint.getFontMetrics();
        date_ascent = -fd.ascent;
        date_descent = fd.descent;
        layoutIcons();
        // No direct invalidate here; refreshClock invalidates only when it formats new text.
        refreshClock();
    }

    public void refreshClock()
    {
        // Text is formatted only while running with icons and at least one of time or date
        // enabled; otherwise the previous strings are kept.
        if (!running || icons == null) return;
        if (!clock_cfg.showTime && !clock_cfg.showDate) return;
        formatClockTexts();
        invalidate();
    }

    private void formatClockTexts()
    {
        Context ctx = getContext();
        Date now = new Date();
        if (clock_cfg.showTime)
        {
            // Android's time format follows the user's 12- or 24-hour setting.
            time_text = DateFormat.getTimeFormat(ctx).format(now);
        }
        if (clock_cfg.showDate)
        {
            // The skeleton is turned into the locale's own field order and punctuation before
            // formatting.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE d MMM");
            date_text = new SimpleDateFormat(pattern, Locale.getDefault()).format(now);
        }
    }

    private void drawClock(Canvas canvas)
    {
        // The clock is drawn only when at least one icon is laid out, so it stays tied to the
        // grid.
        if (icon_count <= 0) return;
        float dp = getResources().getDisplayMetrics().density;
        // 16 dp side margin for alignment against the screen edges.
        float side = 16f * dp;
        if (clock_cfg.showTime && time_text != null)
        {
            float w = time_paint.measureText(time_text);
            float x = ClockMath.alignX(screen_w, side, w, clock_cfg.timeAlign) + shift_x;
            float y = ClockMath.topY(icon_top + shift_y, clock_cfg.timeOffsetPx,
                    time_ascent + time_descent, side);
            // drawText expects a baseline, so the top position is moved down by the ascent.
            canvas.drawText(time_text, x, y + time_ascent, time_paint);
        }
        if (clock_cfg.showDate && date_text != null)
        {
            float w = date_paint.measureText(date_text);
            float x = ClockMath.alignX(screen_w, side, w, clock_cfg.dateAlign) + shift_x;
            float y = ClockMath.topY(icon_top + shift_y, clock_cfg.dateOffsetPx,
                    date_ascent + date_descent, side);
            canvas.drawText(date_text, x, y + date_ascent, date_paint);
        }
    }

    private void layoutIcons()
    {
        // Reset first, so a null icon list leaves nothing to draw.
        icons_bottom = 0f;
        icon_count = 0;
        if (icons == null) return;
        float dp = getResources().getDisplayMetrics().density;
        float margin = 16f * dp;
        icon_gap = Math.max(0f, icon_cfg.gapPx);
        icon_row_gap = Math.max(0f, icon_cfg.rowGapPx);
        float label_h = 0f;
        if (icon_cfg.count)
        {
            // Label height is the text height plus 6 dp, plus another 6 dp for the badge; for
            // example, ascent 12 and descent 3 at density 2 give 27, or 39 with a badge.
            label_h = count_ascent + count_descent + 6f * dp;
            if (icon_cfg.countBadge) label_h += 6f * dp;
        }
        icon_badge_h = label_h;
        float cell_h = icon_px + label_h;
        // Width left after a 16 dp margin on each side.
        float usable_w = screen_w - 2f * margin;
        int cols = IconMath.columns(icons.size(), icon_cfg.perRow, usable_w, icon_px, icon_gap);
        int rows = IconMath.rows(icons.size(), cols);
        // For example, 2 rows of 120 px cells with a 16 px row gap give 256 px.
        float grid_h = rows * cell_h + (rows - 1) * icon_row_gap;
        float clock_h = ClockMath.aboveIconsH(
                clock_cfg.showTime, clock_cfg.timeOffsetPx, time_ascent + time_descent,
                clock_cfg.showDate, clock_cfg.dateOffsetPx, date_ascent + date_descent);
        float top = iconTopFor(grid_h, dp, clock_h);
        // With clipToBlackout, the grid must end above the black fill's bottom, for example 2340 *
        // 0.66 = 1544.4 px.
        float visible_bottom = icon_cfg.clipToBlackout
                ? screen_h * blackout_fraction : screen_h;
        int fit = IconMath.rowsThatFit(top, visible_bottom - margin, cell_h, icon_row_gap);
        // When rows are dropped, top is recomputed because a bottom-anchored top depends on the
        // grid height.
        if (rows > fit)
        {
            rows = fit;
            grid_h = rows * cell_h + (rows - 1) * icon_row_gap;
            top = iconTopFor(grid_h, dp, clock_h);
        }

        icon_cols = cols;
        icon_rows = rows;
        // Icons in rows that were cut off are not counted, so drawIcons never reaches them.
        icon_count = Math.min(icons.size(), rows * cols);
        icon_top = top;
        icons_bottom = top + grid_h;
    }

    /**
     * Places the grid for one of three anchors: "top" measures from the screen top, "bottom"
     * measures up from the screen or blackout bottom, and any other value goes below the camera.
     * The clock height is added for the first and last of these. The result is clamped to
     * 0..screen_h - grid_h, or to 0 when the grid is taller than the screen.
     */
    private float iconTopFor(float grid_h, float dp, float clock_above_h)
    {
        float top;
        if ("top".equals(icon_cfg.yAnchor))
        {
            top = icon_cfg.offsetYPx + clock_above_h;
        }
        else if ("bottom".equals(icon_cfg.yAnchor))
        {
            // With clipToBlackout the grid sits on the blackout's bottom edge, not the screen's.
            float bottom = icon_cfg.clipToBlackout ? screen_h * blackout_fraction : screen_h;
            top = bottom - icon_cfg.offsetYPx - grid_h;
        }
        else
        {
            // Default anchor: 22 dp under the camera but no higher than 10% of the screen height;
            // for example, camera bottom 100 at density 3 gives 166, and 10% of 2340 is 234, so
            // 234 is used.
            float under = camera.bottom + 22f * dp;
            float floor = screen_h * 0.10f;
            top = Math.max(under, floor) + icon_cfg.offsetYPx + clock_above_h;
        }
        return Math.max(0, Math.min(top, Math.max(0, screen_h - grid_h)));
    }

    private void drawIcons(Canvas canvas)
    {
        float dp = getResources().getDisplayMetrics().density;
        // Corner radius is 22% of the icon size, and the plate reaches 10% beyond the icon on each
        // side.
        float corner = icon_px * 0.22f;
        boolean plate = icon_cfg.plate || icon_cfg.lightPlate;
        float inset = plate ? icon_px * 0.10f : 0f;
        if (inset > 0)
        {
            // lightPlate decides the colour when both plate flags are set.
            plate_paint.setColor(icon_cfg.lightPlate ? 0xFFE8E8E8 : 0xFF1C1C1E);
        }

        int cols = icon_cols;
        // The width of a full row is passed along so shorter rows can be aligned against it.
        float full_row_w = cols * icon_px + (cols - 1) * icon_gap;
        for (int i = 0; i < icon_count; i++)
        {
            Bitmap bm = icons.get(i);
            if (bm == null) continue;
            int row = i / cols;
            int col = i % cols;
            // Only the last row can be short; for example, 7 icons in 3 columns leave 1 icon in
            // row 2.
            int in_row = Math.min(cols, icon_count - row * cols);
            float row_w = in_row * icon_px + (in_row - 1) * icon_gap;
            boolean short_row = row == icon_rows - 1 && in_row < cols;
            float left = IconMath.rowStartX(screen_w, full_row_w, row_w,
                    icon_cfg.centerH, short_row, icon_cfg.lastRowCenter, icon_cfg.offsetXPx, 16f * dp)
                    + col * (icon_px + icon_gap) + shift_x;
            // Row pitch includes the label height, matching the cell height used in layoutIcons.
            float top = icon_top + row * (icon_px + icon_badge_h + icon_row_gap) + shift_y;
            if (inset > 0)
            {
                icon_rect.set(left - inset, top - inset,
                        left + icon_px + inset, top + icon_px + inset);
                // The plate corner grows by the inset so its curve stays concentric with the
                // icon's.
                canvas.drawRoundRect(icon_rect, corner + inset, corner + inset, plate_paint);
            }
            icon_rect.set(left, top, left + icon_px, top + icon_px);
            // A null source rect scales the whole bitmap into icon_rect.
            canvas.drawBitmap(bm, null, icon_rect, icon_paint);

            // A count of 0 never shows, 1 shows only with countAlways, and anything above 1 always
            // shows.
            if (icon_cfg.count && icon_counts != null && i < icon_counts.length
                    && (icon_counts[i] > 1
                            || (icon_counts[i] == 1 && icon_cfg.countAlways)))
            {
                drawCount(canvas, icon_counts[i], left + icon_px / 2f, top + icon_px, dp);
            }
        }
    }

    private void drawItems(Canvas canvas)
    {
        float visible = element_visibility;

        // Fully hidden items are skipped, and fully visible ones are drawn without an offscreen
        // layer.
        if (visible <= 0f) return;

        if (visible >= 1f)
        {
            drawIcons(canvas);
            drawClock(canvas);
            return;
        }

        // A partial fade draws through one alpha layer, so overlapping plates, icons and text fade
        // as a unit; for example, 0.5 gives alpha 128.
        int layer = canvas.saveLayerAlpha(null, Math.round(visible * 255f));
        drawIcons(canvas);
        drawClock(canvas);
        canvas.restoreToCount(layer);
    }

    private void drawCount(Canvas canvas, int count, float cx, float top, float dp)
    {
        // Counts above 99 are shown as "99+".
        String txt = count > 99 ? "99+" : Integer.toString(count);
        float txt_w = count_paint.measureText(txt);
        float pad = 3f * dp;
        // This holds the text top; the ascent is added when drawing.
        float baseline = top + pad;
        if (icon_cfg.countBadge)
        {
            float h = count_ascent + count_descent + 2f * pad;
            // The badge is padded 7 dp on each side but is never narrower than it is tall, so a
            // one-digit count gets a circle.
            float w = Math.max(txt_w + 2f * 7f * dp, h);
            badge_rect.set(cx - w / 2f, top + pad, cx + w / 2f, top + pad + h);
            badge_paint.setColor(0xFF26262A);
            canvas.drawRoundRect(badge_rect, h / 2f, h / 2f, badge_paint);
            // Inside a badge, the text is moved down by a further pad.
            baseline = top + pad + pad;
        }
        canvas.drawText(txt, cx - txt_w / 2f, baseline + count_ascent, count_paint);
    }

    private void rebuildPaths()
    {
        // For example, a stroke of 12 gives an inset of 20 px, and a 1080-px-wide screen gives a
        // corner radius of 64.8 px.
        float inset = stroke_px * 1.5f + 2f;
        edge_rect.set(inset, inset, screen_w - inset, screen_h - inset);
        float r = Math.min(screen_w, screen_h) * 0.06f;
        edge_path.reset();
        edge_path.addRoundRect(edge_rect, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (blackout)
        {
            // The fill covers only the top fraction of the screen height.
            canvas.drawRect(0, 0, screen_w, screen_h * blackout_fraction, black_paint);
            if (running && icons != null)
            {
                drawItems(canvas);
            }
        }
        else if (running && icons != null && icon_cfg.overUi)
        {
            // no blackout: icons and clock are drawn over the UI
            drawItems(canvas);
        }
        // When stopped, or in icons style, no glow is drawn and no next frame is queued, so
        // redraws then come only from invalidate calls.
        if (!running) return;
        if ("icons".equals(style)) return;
        long now = SystemClock.elapsedRealtime();
        // In eco mode a frame that comes less than 66 ms after the last drawn one repeats the glow
        // of that frame, schedules no vsync frame and posts a tick for the rest of the interval,
        // which caps the glow at about 15 fps. Any pending tick is removed first, so only one is
        // ever queued.
        boolean held = eco && now - last_frame < 66L;
        if (held)
        {
            removeCallbacks(frame_tick);
            postDelayed(frame_tick, 66L - (now - last_frame));
            // Reusing the last frame's time gives the same phase, so the glow repeats; last_frame
            // stays unchanged.
            now = last_frame;
        }
        last_frame = now;

        // Phase runs from 0 to 1 per period; for example, 2000 ms elapsed with a 1600 ms period
        // gives 400 / 1600 = 0.25.
        float phase = (float) ((now - start_elapsed) % speed_ms) / speed_ms;

        float alpha;
        switch (anim)
        {
            case "flash":
                // With a 1600 ms period, the glow is on for the first 880 ms.
                alpha = (phase < 0.55f) ? 1f : 0f;
                break;
            case "steady":
            case "rotate":
                alpha = 1f;
                break;
            case "pulse":
            default:
                // The sine is -1 at phase 0 and 1 at phase 0.5, and it is mapped to 0..1, so alpha
                // swings between 0.3 and 1; at phase 0.25 it is 0.65.
                float pulse = (float) (Math.sin(2f * phase * Math.PI - Math.PI / 2f) * 0.5 + 0.5);
                alpha = 0.3f + 0.7f * pulse;
                break;
        }
        alpha *= element_visibility;

        // A nearly invisible frame is skipped, but the next frame is still queued below.
        if (alpha > 0.01f)
        {
            canvas.save();
            // Glow geometry is in unshifted screen coordinates; the shift is applied once here.
            canvas.translate(shift_x, shift_y);
            if ("edge".equals(style))
            {
                drawEdge(canvas, phase, alpha);
            }
            else if ("dot".equals(style))
            {
                drawDot(canvas, alpha);
            }
            else
            {
                drawRing(canvas, phase, alpha);
            }
            canvas.restore();
        }

        // A held frame has its tick posted already.
        if (held) return;
        // Steady alpha does not change from frame to frame, so it redraws every 100 ms (250 ms in
        // eco) instead of on every vsync.
        if ("steady".equals(anim))
        {
            postDelayedInvalidate();
        }
        else
        {
            postInvalidateOnAnimation();
        }
    }

    private void postDelayedInvalidate()
    {
        // Removing the pending tick first keeps at most one tick queued.
        removeCallbacks(frame_tick);
        postDelayed(frame_tick, eco ? 250 : 100);
    }

    private void drawRing(Canvas canvas, float phase, float alpha)
    {
        // The ring sits 1.6 strokes outside the camera, and half the shorter side as corner radius
        // gives a pill or circle; for example, a 60 px square camera with stroke 12 gives a 98.4
        // px circle.
        float grow = stroke_px * 1.6f;
        ring_rect.set(camera.left - grow, camera.top - grow, camera.right + grow, camera.bottom + grow);
        float corner = Math.min(ring_rect.width(), ring_rect.height()) / 2f;

        if ("rotate".equals(anim))
        {
            ensureSweep();
            canvas.save();
            // Rotating the canvas about the ring centre turns the gradient, which ensureSweep has
            // centred on the camera.
            canvas.rotate(phase * 360f, ring_rect.centerX(), ring_rect.centerY());
            paint.setShader(sweep);
            strokeGlow(canvas, ring_rect, corner, alpha);
            // The shader is cleared so later draws with the shared paint use plain colour.
            paint.setShader(null);
            canvas.restore();
        }
        else
        {
            paint.setShader(null);
            strokeGlow(canvas, ring_rect, corner, alpha);
        }
    }

    private void drawEdge(Canvas canvas, float phase, float alpha)
    {
        if ("rotate".equals(anim))
        {
            ensureSweep();
            canvas.save();
            // Edge rotation turns about the screen centre, where ensureSweep places the gradient.
            canvas.rotate(phase * 360f, screen_w / 2f, screen_h / 2f);
            paint.setShader(sweep);
            strokeGlowPath(canvas, alpha);
            paint.setShader(null);
            canvas.restore();
        }
        else
        {
            paint.setShader(null);
            strokeGlowPath(canvas, alpha);
        }
    }

    private void drawDot(Canvas canvas, float alpha)
    {
        // For example, stroke 12 gives r = 16.8, and the dot centre stays at least 4 px plus r
        // below the top edge.
        float r = stroke_px * 1.15f + 3f;
        float cx = screen_w * dot_x_percent / 100f;
        float cy = Math.max(4f + r, screen_h * 0.014f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(Color.argb(Math.round(70f * alpha),
                Color.red(color), Color.green(color), Color.blue(color)));
        // Three filled circles, a wide faint halo, a middle ring and a solid core, build the glow.
        canvas.drawCircle(cx, cy, r * 2.1f, paint);
        paint.setColor(Color.argb(Math.round(140f * alpha),
                Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawCircle(cx, cy, r * 1.45f, paint);
        paint.setColor(Color.argb(Math.round(255f * alpha),
                Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawCircle(cx, cy, r, paint);
        // Stroke style is restored because the other glow paths draw with the shared paint as
        // strokes.
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws three passes from wide and faint to narrow and opaque. With a shader only alpha is
     * set, since the shader supplies the colour and the paint alpha still applies.
     */
    private void strokeGlow(Canvas canvas, RectF rect, float corner, float alpha)
    {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        paint.setStrokeWidth(stroke_px * 3.2f);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(46f * alpha), r, g, b));
        else paint.setAlpha(Math.round(46f * alpha));
        canvas.drawRoundRect(rect, corner, corner, paint);

        paint.setStrokeWidth(stroke_px * 1.9f);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(110f * alpha), r, g, b));
        else paint.setAlpha(Math.round(110f * alpha));
        canvas.drawRoundRect(rect, corner, corner, paint);

        paint.setStrokeWidth(stroke_px);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(255f * alpha), r, g, b));
        else paint.setAlpha(Math.round(255f * alpha));
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setAlpha(255);
    }

    /**
     * Uses the same three-pass stroke as strokeGlow on the edge path, with fainter outer passes
     * (40 and 100 instead of 46 and 110).
     */
    private void strokeGlowPath(Canvas canvas, float alpha)
    {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        paint.setStrokeWidth(stroke_px * 3.2f);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(40f * alpha), r, g, b));
        else paint.setAlpha(Math.round(40f * alpha));
        canvas.drawPath(edge_path, paint);

        paint.setStrokeWidth(stroke_px * 1.9f);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(100f * alpha), r, g, b));
        else paint.setAlpha(Math.round(100f * alpha));
        canvas.drawPath(edge_path, paint);

        paint.setStrokeWidth(stroke_px);
        if (paint.getShader() == null) paint.setColor(Color.argb(Math.round(255f * alpha), r, g, b));
        else paint.setAlpha(Math.round(255f * alpha));
        canvas.drawPath(edge_path, paint);
        paint.setAlpha(255);
    }

    /**
     * The gradient is built at the origin, fading from clear to full colour and back over one
     * turn, and its local matrix moves the centre to the screen or camera. The gradient is rebuilt
     * only when the colour changes, but the matrix is set on every call because the geometry may
     * have changed.
     */
    private void ensureSweep()
    {
        if (sweep == null || sweep_color != color)
        {
            sweep_color = color;
            int clear = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
            sweep = new SweepGradient(0, 0, new int[]{clear, color, color, clear},
                    new float[]{0f, 0.35f, 0.65f, 1f});
        }
        if ("edge".equals(style))
        {
            sweep_matrix.setTranslate(screen_w / 2f, screen_h / 2f);
        }
        else
        {
            sweep_matrix.setTranslate(camera.centerX(), camera.centerY());
        }
        sweep.setLocalMatrix(sweep_matrix);
    }
}
