/*
 * Derives one accent color from a drawable. It turns the drawable into a private bitmap and
 * shrinks it to about 96×96 pixels when larger. It sorts opaque, colorful pixels into twelve 30°
 * hue buckets weighted by saturation × value, and takes the weighted average color of the heaviest
 * bucket. That color is brightened and saturated. Any failure, including a null or empty image,
 * returns the caller's fallback.
 */
package com.dravatix.applications.aod;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Picks a vibrant "dominant" accent color from an app icon: pixels are
 * bucketed by hue, weighted by saturation, its average color is boosted
 * slightly.
 */
public final class ColorUtil
{
    private static final int HUE_BUCKETS = 12;
    /** Cap analysis cost for big icons. */
    private static final int MAX_PIXELS = 96 * 96;

    private ColorUtil() { }

    public static int dominantColor(Drawable d, int fallback)
    {
        try
        {
            Bitmap bmp = toBitmap(d);
            if (bmp == null) return fallback;
            int w = bmp.getWidth(), h = bmp.getHeight();
            if (w <= 0 || h <= 0) return fallback;
            // Subsample huge bitmaps to bound the scan
            double scale = Math.sqrt((double) MAX_PIXELS / (w * h));
            if (scale < 1.0)
            {
                int nw = Math.max(1, (int) Math.ceil(w * scale));
                int nh = Math.max(1, (int) Math.ceil(h * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                // createScaledBitmap can return the same bitmap, and that one must not be
                // recycled. The source can be recycled because toBitmap always hands back a copy
                // or a newly drawn bitmap.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
                w = nw;
                h = nh;
            }
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            bmp.recycle();

            float[] weight = new float[HUE_BUCKETS];
            float[] rSum = new float[HUE_BUCKETS];
            float[] gSum = new float[HUE_BUCKETS];
            float[] bSum = new float[HUE_BUCKETS];
            float[] hsv = new float[3];
            for (int px : pixels)
            {
                // Pixels under half opacity, such as transparent icon corners, are ignored.
                if (Color.alpha(px) < 128) continue;
                int r = Color.red(px), g = Color.green(px), b = Color.blue(px);
                Color.RGBToHSV(r, g, b, hsv);
                float sat = hsv[1], val = hsv[2];
                if (sat < 0.25f || val < 0.20f || val > 0.97f) continue; // skip grey/dark/white
                // Bucket = hue / 30°, so a hue of 200° gives 6.67, which becomes bucket 6. The min
                // keeps the result within 0–11.
                int bucket = Math.min(HUE_BUCKETS - 1, (int) (hsv[0] / 360f * HUE_BUCKETS));
                // Vivid, bright pixels count most. For example, sat 0.8 and val 0.9 weigh 0.72,
                // while sat 0.3 and val 0.3 weigh 0.09.
                float wgt = sat * val;
                weight[bucket] += wgt;
                rSum[bucket] += r * wgt;
                gSum[bucket] += g * wgt;
                bSum[bucket] += b * wgt;
            }
            int best = -1;
            float bestW = 0f;
            for (int i = 0; i < HUE_BUCKETS; i++)
            {
                if (weight[i] > bestW)
                {
                    bestW = weight[i];
                    best = i;
                }
            }
            // If every pixel was skipped, for example on an all-grey icon, every bucket weight
            // stays 0 and the fallback is returned.
            if (best < 0 || bestW <= 0) return fallback;
            int r = Math.round(rSum[best] / bestW);
            int g = Math.round(gSum[best] / bestW);
            int b = Math.round(bSum[best] / bestW);
            Color.RGBToHSV(r, g, b, hsv);
            // Clear boost so dim glyph areas still read on black
            hsv[1] = Math.min(1f, hsv[1] * 1.25f + 0.10f);
            hsv[2] = Math.min(1f, hsv[2] * 1.15f + 0.10f);
            return Color.HSVToColor(hsv);
        }
        catch (Throwable t) // never let color extraction crash the caller
        {
            return fallback;
        }
    }

    private static Bitmap toBitmap(Drawable d)
    {
        if (d == null) return null;
        if (d instanceof BitmapDrawable)
        {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            if (bmp == null || bmp.isRecycled()) return null;
            // Copying to ARGB_8888 gives a bitmap the caller owns. Recycling it later does not
            // touch the drawable's own bitmap.
            return bmp.copy(Bitmap.Config.ARGB_8888, false); // private copy, safe to recycle
        }
        // Drawables without an intrinsic size report -1, so at least 1×1 pixel is used.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
    }
}
