package com.dravatix.applications.aod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Rasterises and caches app and notification icons, optionally
 * tinted white or black.
 */
public final class AppIconCache {

    private static final int MAX_ENTRIES = 16;
    /**
     * LruCache counts entries here, so at most 16 bitmaps are kept whatever their size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(MAX_ENTRIES);
    private static final int MAX_PX = 256;
    private static final int MIN_PX = 96;

    /**
     * Resolve a small bitmap for the supplied package. Returns null
     * when the icon cannot be loaded.
     * Bitmap callers MUST NOT recycle the result -- it stays in the
     * cache.
     */
    public static Bitmap get(Context ctx, String pkg, String tint, int sizePx) {
        if (pkg == null || pkg.isEmpty()) return null;
        // Clamped to 96..256 px; for example 40 becomes 96 and 300 becomes 256. The key uses the
        // clamped size, so these requests share an entry.
        int px = Math.max(MIN_PX, Math.min(MAX_PX, sizePx));
        // A null tint keys as "null". Each tint is cached separately.
        String key = pkg + '|' + tint + '|' + px;
        Bitmap hit = CACHE.get(key);
        if (hit != null) return hit;
        Bitmap built = rasterise(ctx, pkg, tint, px);
        // Failures are not cached, so a later call tries again.
        if (built != null) CACHE.put(key, built);
        return built;
    }

    /**
     * Notification icon resource rasterised the same way, cached
     * separately from the launcher icon. Returns null when the
     * resource cannot be loaded.
     */
    public static Bitmap getNotificationIcon(Context ctx, String pkg, int iconRes,
                                             String tint, int sizePx, int fallbackColor) {
        if (pkg == null || pkg.isEmpty() || iconRes == 0) return null;
        int px = Math.max(MIN_PX, Math.min(MAX_PX, sizePx));
        // The "n" plus the resource id keeps these entries apart from launcher icons.
        // fallbackColor is part of the key because it changes the output in "color" mode.
        String key = pkg + "|n" + iconRes + '|' + tint + '|' + px + '|' + fallbackColor;
        Bitmap hit = CACHE.get(key);
        if (hit != null) return hit;
        Bitmap built = rasteriseNotification(ctx, pkg, iconRes, tint, px, fallbackColor);
        if (built != null) CACHE.put(key, built);
        return built;
    }

    public static void clear() {
        CACHE.evictAll();
    }

    private static Bitmap rasteriseNotification(Context ctx, String pkg, int iconRes,
                                                String tint, int px, int fallbackColor) {
        Bitmap raw = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            Resources res = pm.getResourcesForApplication(pkg);
            // The resource id is resolved against the other package's resources.
            Drawable d = res.getDrawable(iconRes, null);
            if (d == null) return null;

            // The drawable is stretched to fill a square px by px bitmap.
            raw = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(raw);
            d.setBounds(0, 0, px, px);
            d.draw(canvas);

            ColorMatrix matrix = matrix(tint);
            // In "color" mode, recolour monochrome icons with the
            // (brightened) notification colour; real artwork keeps
            // its colours.
            if (matrix == null && "color".equals(tint) && isMonochrome(raw)) {
                matrix = flat(visible(fallbackColor));
            }
            // Untinted: raw itself is returned, and get then caches it.
            if (matrix == null) return raw;

            Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(out).drawBitmap(raw, 0, 0, p);
            // Once it has been filtered into out, raw is only an intermediate.
            raw.recycle();
            return out;
        } catch (Throwable ignored) {
            // Frees the intermediate; any failure yields null.
            if (raw != null) raw.recycle();
            return null;
        }
    }

    private static boolean isMonochrome(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        float[] hsv = new float[3];
        // Checks every third pixel and skips pixels under half alpha, so a fully transparent icon
        // counts as monochrome.
        for (int i = 0; i < px.length; i += 3) { // sample for speed
            int c = px[i];
            if (Color.alpha(c) < 128) continue;
            Color.RGBToHSV(Color.red(c), Color.green(c), Color.blue(c), hsv);
            if (hsv[1] > 0.12f) return false; // any saturated pixel -> real artwork
        }
        return true;
    }

    /** Replace every pixel's colour with a flat color, keeping alpha. */
    private static ColorMatrix flat(int color) {
        float r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Source RGB is ignored and each channel becomes the constant; alpha passes through.
        return new ColorMatrix(new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, 1, 0
        });
    }

    /** Clamp a color's brightness up so it reads on a black canvas. */
    private static int visible(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Raises value to at least 0.55 and keeps hue and saturation; for example V 0.2 becomes
        // 0.55.
        if (hsv[2] < 0.55f) hsv[2] = 0.55f;
        return Color.HSVToColor(hsv);
    }

    private static Bitmap rasterise(Context ctx, String pkg, String tint, int px) {
        Bitmap raw = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            Drawable d = pm.getApplicationIcon(pkg);
            if (d == null) return null;

            raw = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(raw);
            d.setBounds(0, 0, px, px);
            d.draw(canvas);

            ColorMatrix matrix = matrix(tint);
            if (matrix == null) return raw;

            Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(out).drawBitmap(raw, 0, 0, p);
            raw.recycle();
            return out;
        } catch (Throwable ignored) {
            if (raw != null) raw.recycle();
            return null;
        }
    }

    private static ColorMatrix matrix(String tint) {
        // White: black maps to 40, and white maps to 256.75, clamped to 255. Black: black maps to
        // 215, and white maps to -1.75, clamped to 0.
        if ("white".equals(tint)) return luminance(0.85f, 40f);
        if ("black".equals(tint)) return luminance(-0.85f, 215f);
        return null; // colored / untinted: hand back the raw bitmap
    }

    /**
     * Build a linear colour transform `(r,g,b) -> luminance * scale +
     * offset` on every colour channel; alpha is preserved. A negative
     * scale inverts the result.
     */
    private static ColorMatrix luminance(float scale, float offset) {
        // The weights sum to 1.0, so a grey level g gives g*scale+offset.
        float lr = 0.213f * scale;
        float lg = 0.715f * scale;
        float lb = 0.072f * scale;
        return new ColorMatrix(new float[]{
                lr, lg, lb, 0, offset,
                lr, lg, lb, 0, offset,
                lr, lg, lb, 0, offset,
                0, 0, 0, 1, 0
        });
    }

    private AppIconCache() {
    }
}
