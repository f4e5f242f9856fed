package com.dravatix.applications.aod;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

/**
 * Locates the front-camera cutout (the little hole-punch in the upper
 * middle of the display) and stores its rectangle, together with the
 * screen size it was measured at, in prefs.
 *
 * <p>The user can shift and scale the resulting rectangle via the
 * offset and scale prefs.
 */
public final class CutoutLocator {

    private CutoutLocator() {}

    /**
     * Ask the platform whether a {@link DisplayCutout} is currently
     * reported. {@link WindowInsets#getDisplayCutout()} returns null on
     * devices without a cutout. The chosen rect is persisted together
     * with the current real screen size.
     */
    public static void reportInsets(Context ctx, WindowInsets insets) {
        if (insets == null) return;
        try {
            DisplayCutout cut = insets.getDisplayCutout();
            if (cut == null) return;
            List<Rect> rects = cut.getBoundingRects();
            if (rects == null || rects.isEmpty()) return;
            // Pick the topmost cutout; on equal tops the larger one wins.
            Rect chosen = null;
            for (Rect r : rects) {
                if (chosen == null
                        || r.top < chosen.top
                        || (r.top == chosen.top && r.width() * r.height() > chosen.width() * chosen.height())) {
                    chosen = r;
                }
            }
            // A zero-area rect is not stored, so earlier prefs, or the fallback in cameraRect,
            // stay in effect.
            if (chosen == null || chosen.isEmpty()) return;

            // The stored size is portrait-normalised, the same form cameraRect divides by, so a
            // rect reported in landscape is turned back into portrait coordinates first.
            Point realSize = realSize(ctx);
            int rot = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            if (rot == Surface.ROTATION_90) {
                chosen = new Rect(realSize.x - chosen.bottom, chosen.left, realSize.x - chosen.top, chosen.right);
            } else if (rot == Surface.ROTATION_270) {
                chosen = new Rect(chosen.top, realSize.y - chosen.right, chosen.bottom, realSize.y - chosen.left);
            }
            SharedPreferences sp = Prefs.get(ctx);
            sp.edit()
                    .putInt("cutout_left", chosen.left)
                    .putInt("cutout_top", chosen.top)
                    .putInt("cutout_right", chosen.right)
                    .putInt("cutout_bottom", chosen.bottom)
                    .putInt("cutout_res_w", realSize.x)
                    .putInt("cutout_res_h", realSize.y)
                    .apply();
        } catch (Throwable ignored) {
            // Keep whatever is already stored.
        }
    }

    /**
     * Resolve the cutout rect for the current prefs. Applies, in order:
     *   1. The stored insets rect, scaled from the screen size it was
     *      measured at to the current screen size; or
     *   2. A small fallback square at the top-centre;
     *   3. User offset, then user scale around the centre.
     *
     * Always returns a non-null rect.
     */
    public static Rect cameraRect(Context ctx) {
        Point real = realSize(ctx);
        int sw = real.x;
        int sh = real.y;
        SharedPreferences sp = Prefs.get(ctx);
        int l = sp.getInt("cutout_left", SettingsSchema.defInt("cutout_left"));
        int t = sp.getInt("cutout_top", SettingsSchema.defInt("cutout_top"));
        int r = sp.getInt("cutout_right", SettingsSchema.defInt("cutout_right"));
        int b = sp.getInt("cutout_bottom", SettingsSchema.defInt("cutout_bottom"));
        int refW = sp.getInt("cutout_res_w", SettingsSchema.defInt("cutout_res_w"));
        int refH = sp.getInt("cutout_res_h", SettingsSchema.defInt("cutout_res_h"));

        Rect out;
        // All six values must be valid. One bad value gives the fallback square, never a partly
        // scaled rect.
        if (l >= 0 && t >= 0 && r > l && b > t && refW > 0 && refH > 0) {
            // Translate the stored rect from the reference
            // resolution to the current one.
            float sx = (float) sw / refW;
            // For example, measured 1080 wide and now 1440 wide gives sx 1.333, so a left edge of
            // 500 becomes 667.
            float sy = (float) sh / refH;
            out = new Rect(Math.round(l * sx),
                    Math.round(t * sy),
                    Math.round(r * sx),
                    Math.round(b * sy));
        } else {
            // Fallback: assume a centre punch-hole with diameter ~6.5 %
            // of display width (at least 24 px), ~1.8 % of the height
            // from the top.
            int size = Math.max(24, Math.round(sw * 0.065f));
            int cx = sw / 2;
            int cy = Math.round(sh * 0.018f) + size / 2;
            out = new Rect(cx - size / 2, cy - size / 2,
                    cx + size / 2, cy + size / 2);
        }

        // Apply user offset.
        int ox = sp.getInt("cutout_off_x", SettingsSchema.defInt("cutout_off_x"));
        int oy = sp.getInt("cutout_off_y", SettingsSchema.defInt("cutout_off_y"));
        int scale = sp.getInt("cutout_scale", SettingsSchema.defInt("cutout_scale"));
        // The offset is applied first, so the scale below is centred on the shifted rect.
        out.offset(ox, oy);
        // Apply user scale around the new centre.
        if (scale != 100 && scale > 20 && scale < 400) {
            int cx = out.centerX();
            int cy = out.centerY();
            // Dividing by 200 gives the half-size. For example, width 60 at scale 150 gives w 45
            // and a final width of 90.
            int w = Math.round(out.width() * scale / 200f);
            int h = Math.round(out.height() * scale / 200f);
            out.set(cx - w, cy - h, cx + w, cy + h);
        }
        return out;
    }

    public static Point realSize(Context ctx) {
        // This size is returned unchanged when the display query throws.
        Point p = new Point(1080, 2340);
        try {
            ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealSize(p);
            // Normalise to portrait.
            if (p.x > p.y) {
                // Swapping keeps cutout_res_w below cutout_res_h in either orientation.
                int t = p.x;
                p.x = p.y;
                p.y = t;
            }
        } catch (Throwable ignored) {}
        return p;
    }
}
