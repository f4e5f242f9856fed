/*
 * Calls the pure rule helpers directly with fixed inputs and checks their results: the
 * persistent-notification policy, icon grid and clock placement, the camera rect taken from a
 * stored or fallback cutout, and the dominant icon colour. The cutout test changes stored
 * preferences and the shadow display's rotation and size between its steps, so its later checks
 * depend on the earlier ones.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

/** The rules the light rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void persistentPolicyOrdersModes()
    {
        // The results rank the modes none, calls, calls_apps, all: each passes every case the one
        // before it passes.
        assertFalse(PersistentPolicy.allow("none", true, true));
        assertTrue(PersistentPolicy.allow("calls", true, false));
        assertFalse(PersistentPolicy.allow("calls", false, true));
        assertTrue(PersistentPolicy.allow("calls_apps", false, true));
        assertFalse(PersistentPolicy.allow("calls_apps", false, false));
        assertTrue(PersistentPolicy.allow("all", false, false));
        // An unknown mode gets index 2, the same calls_apps that Prefs falls back to for a bogus
        // mode.
        assertEquals(2, PersistentPolicy.indexOf("bogus"));
        assertFalse(PersistentPolicy.valid(null));
    }

    @Test
    public void iconMathPlacesTheGrid()
    {
        // Six 66 px icons with 24 px gaps take 516 px of 600; a seventh would need 606.
        assertEquals(6, IconMath.columns(12, 0, 600, 66, 24));
        assertEquals(3, IconMath.columns(3, 5, 600, 66, 24));
        // Seven items at three per row need three rows.
        assertEquals(3, IconMath.rows(7, 3));
        assertEquals(1, IconMath.rowsThatFit(100, 50, 66, 24));
        // A short last row: aligned with the block, or centred on itself.
        assertEquals(150f, IconMath.rowStartX(600, 300, 100, true, true, true, 0, 16), 0f);
        // Centred on its own 100 px icon instead: (600−100)/2 = 250.
        assertEquals(250f, IconMath.rowStartX(600, 300, 100, true, true, false, 0, 16), 0f);
        assertEquals(267f, IconMath.rowStartX(600, 516, 66, true, true, false, 0, 16), 0f);
        assertEquals(60f, IconMath.rowStartX(600, 540, 540, true, false, true, 100, 16), 0f);
        // With the fourth flag off the row starts at the 16 px margin.
        assertEquals(16f, IconMath.rowStartX(600, 540, 540, false, false, true, 0, 16), 0f);
        // The flag adds the first count to the second; without it only the second is used.
        assertEquals(7, IconMath.mergeOwn(3, 4, true));
        assertEquals(4, IconMath.mergeOwn(3, 4, false));
        assertEquals(2, IconMath.shownCount(2, 9, 5, false));
        assertEquals(9, IconMath.shownCount(2, 9, 5, true));
    }

    @Test
    public void clockMathAlignsAndSchedules()
    {
        assertTrue(ClockMath.showTime("time_date") && ClockMath.showDate("time_date"));
        assertFalse(ClockMath.showTime("date") || ClockMath.showDate("none"));
        // Text wider than the screen gives the 32 px margin, not a negative x.
        assertEquals(32f, ClockMath.alignX(1080, 32, 1100, "center"), 0f);
        // Right alignment: 1080 − 32 − 100 = 948.
        assertEquals(948f, ClockMath.alignX(1080, 32, 100, "right"), 0f);
        // Refreshes land 50 ms after each minute: from 59 990 ms the next is at 60 050, 60 ms
        // away; exactly on a minute it waits a full minute more.
        assertEquals(60L, ClockMath.nextRefreshMs("time", 59_990L));
        assertEquals(60_050L, ClockMath.nextRefreshMs("time", 120_000L));
        assertEquals(-1L, ClockMath.nextRefreshMs("none", 0L));
        assertEquals(50f, ClockMath.topY(100, 60, 30, 50), 0f);
    }

    @Test
    public void cameraRectScalesStoredCutoutElseFallsBack()
    {
        Point s = CutoutLocator.realSize(app);
        // The fallback is a square 6.5% of the width, at least 24 px, centred, with its top at
        // 1.8% of the height.
        int size = Math.max(24, Math.round(s.x * 0.065f));
        int cy = Math.round(s.y * 0.018f) + size / 2;
        assertEquals(new Rect(s.x / 2 - size / 2, cy - size / 2, s.x / 2 + size / 2, cy + size / 2),
                     CutoutLocator.cameraRect(app));

        // A rect reported at twice this size is scaled down, moved, then scaled around its centre.
        Rect cut = new Rect(200, 20, 280, 100);
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 100, 0, 0), null, cut, null, null)).build();
        CutoutLocator.reportInsets(app, insets);
        Prefs.get(app).edit().putInt("cutout_res_w", s.x * 2).putInt("cutout_res_h", s.y * 2)
             .putInt("cutout_off_x", 10).putInt("cutout_scale", 150).apply();
        // Halved to (100,10,140,50), moved 10 px to (110,10,150,50), then grown from 40 to 60 px
        // around its centre (130,30).
        assertEquals(new Rect(100, 0, 160, 60), CutoutLocator.cameraRect(app));

        // Reported in landscape, turned 90 degrees with the camera on the left, it is stored in
        // portrait form.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(s.y);
        display.setRealHeight(s.x);
        // Landscape x 20..100 becomes portrait y; portrait x is width minus landscape y, giving
        // 200..280.
        Rect left = new Rect(20, s.x - 280, 100, s.x - 200);
        CutoutLocator.reportInsets(app, new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(100, 0, 0, 0), left, null, null, null)).build());
        // A zero offset and a scale of 100 leave the stored rect unchanged, so the result is the
        // portrait rect itself.
        Prefs.get(app).edit().putInt("cutout_off_x", 0).putInt("cutout_scale", 100).apply();
        assertEquals(cut, CutoutLocator.cameraRect(app));
    }

    private static BitmapDrawable icon(int... colors)
    {
        // One row of pixels, one per colour given.
        Bitmap b = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++) b.setPixel(i, 0, colors[i]);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), b);
    }

    @Test
    public void dominantColorPicksTheVividHue()
    {
        // Two deep blue pixels outweigh one red, and white and grey do not count against them.
        int c = ColorUtil.dominantColor(icon(Color.WHITE, Color.GRAY, 0xFF0000C0, 0xFF0000C0, 0xFFC00000), 7);
        assertTrue(Color.blue(c) > 200 && Color.red(c) < 40);
        // Only greys, or a null drawable, give back the fallback colour.
        assertEquals(7, ColorUtil.dominantColor(icon(Color.WHITE, Color.BLACK, Color.GRAY), 7));
        assertEquals(7, ColorUtil.dominantColor(null, 7));
    }
}
