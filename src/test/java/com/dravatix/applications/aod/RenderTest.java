/*
 * Checks the overlay's drawn pixels against the placement math that the rules tests cover on their
 * own. Each test stores preferences, binds the observer and overlay through a LightHost, calls
 * host.screen(false) and posts notifications, in that order. It then draws the view into a bitmap
 * of the real screen size and finds colours in it. Private view fields read by reflection give the
 * burn-in shift and the counts that the expected positions need.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The overlay's picture, drawn with native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTest
{
    /**
     * JUnit builds a new test object for each test, so every test starts with its own host.
     */
    private final LightHost host = new LightHost();
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        // Tests edit this store before binding, so the services read the new values when they
        // start.
        prefs = Prefs.get(host.app);
    }

    /**
     * The bitmap is the size CutoutLocator reports, so its pixel coordinates are the screen
     * coordinates that IconMath and the stored cutout use. Each call redraws into a new bitmap.
     */
    private Bitmap draw()
    {
        Point s = CutoutLocator.realSize(host.app);
        Bitmap b = Bitmap.createBitmap(s.x, s.y, Bitmap.Config.ARGB_8888);
        host.view().draw(new Canvas(b));
        return b;
    }

    /** Leftmost x, and topmost y, of the pixels of one colour; {-1, -1} when none. */
    private static int[] find(Bitmap b, int color)
    {
        // The two values can come from different pixels: matches at (5,3) and (2,7) give {2,3},
        // the leftmost x and the first row's y.
        int[] at = {-1, -1};
        for (int y = 0; y < b.getHeight(); y++)
        {
            for (int x = 0; x < b.getWidth(); x++)
            {
                if (b.getPixel(x, y) != color) continue;
                if (at[0] < 0 || x < at[0]) at[0] = x;
                if (at[1] < 0) at[1] = y;
            }
        }
        return at;
    }

    @Test
    public void iconsAndClockLieWhereIconMathPlacesThem()
    {
        // Each app's colour is what find later searches for, so the three icons must not share
        // one.
        LightHost.install("com.red", "red", Color.RED);
        LightHost.install("com.green", "green", Color.GREEN);
        LightHost.install("com.blue", "blue", Color.BLUE);
        prefs.edit().putString("style", "icons").putInt("icon_per_row", 2).putInt("icon_size_dp", 48)
             .putInt("icon_gap_dp", 8).putString("clock_mode", "time").apply();
        host.bindObserver();
        host.bindOverlay();
        host.screen(false);
        // The posts are a second apart, so red is newest and blue oldest.
        long t = System.currentTimeMillis();
        host.post("com.blue", 1, LightHost.builder(host.app).build(), t - 2000);
        host.post("com.green", 2, LightHost.builder(host.app).build(), t - 1000);
        host.post("com.red", 3, LightHost.builder(host.app).build(), t);
        GlowRendererView view = host.view();
        // Posting alone fills the icon list and the time text, before any draw.
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(view, "icons")).size());
        assertNotNull(ReflectionHelpers.getField(view, "time_text"));

        // Newest first: red, green in the first row, blue alone in the short last row.
        float density = host.app.getResources().getDisplayMetrics().density;
        // At density 1 an icon is 48 px and the grid 2·48+8 = 104 px wide.
        int icon = Math.round(48 * density);
        int screenW = CutoutLocator.realSize(host.app).x;
        float gridW = 2 * icon + 8 * density;
        float shift = ReflectionHelpers.getField(view, "shift_x");  // the burn-in slot in use
        Bitmap b = draw();
        int[] red = find(b, Color.RED);
        int[] green = find(b, Color.GREEN);
        int[] blue = find(b, Color.BLUE);
        // The last argument is 16 dp in pixels; the 1 px tolerance absorbs rounding of the drawn
        // position.
        assertEquals(IconMath.rowStartX(screenW, gridW, icon, true, false, true, 0, 16 * density) + shift, red[0], 1f);
        // Green starts one icon plus one gap to the right of red, 56 px at density 1.
        assertEquals(red[0] + icon + 8 * density, green[0], 1f);
        assertEquals(red[1], green[1]);
        // Blue's top lies below the whole first row, so it sits on a second row.
        assertTrue(blue[1] > red[1] + icon);
        // icon_last_row_center on: the short row keeps to the block's left edge.
        assertEquals(red[0], blue[0]);

        // Off: the short row is centred on its own icon.
        prefs.edit().putBoolean("icon_last_row_center", false).apply();
        // Idling lets the changed preference reach the view; shift is read again because the
        // expected x uses its current value.
        LightHost.idle(100);
        shift = ReflectionHelpers.getField(view, "shift_x");
        // With a 320 px screen and 48 px icon the row starts at 136 plus the shift.
        assertEquals((screenW - icon) / 2f + shift, find(draw(), Color.BLUE)[0], 1f);
    }

    @Test
    public void ringSurroundsTheCameraRect()
    {
        Point s = CutoutLocator.realSize(host.app);
        // The cutout is stored at the current resolution, so no scaling applies and only the 20 px
        // x offset moves it.
        prefs.edit().putString("style", "ring").putString("anim", "steady").putInt("stroke_dp", 4).putBoolean("eco", true)
             .putInt("cutout_left", 140).putInt("cutout_top", 10).putInt("cutout_right", 180).putInt("cutout_bottom", 50)
             .putInt("cutout_res_w", s.x).putInt("cutout_res_h", s.y).putInt("cutout_off_x", 20).apply();
        Prefs.setAppColor(host.app, "com.ring", 0xFF00FF00);
        host.bindObserver();
        host.bindOverlay();
        host.screen(false);
        host.post("com.ring", 1);
        Bitmap b = draw();
        float density = host.app.getResources().getDisplayMetrics().density;
        int left = 160, right = 200, top = 10, bottom = 50;  // moved 20 px right
        // Probe points sit 1.6 stroke widths outside the rect: at density 1, 6.4 px, so the top
        // probe is at y = round(3.6) = 4.
        float edge = 4 * density * 1.6f;
        int shiftX = Math.round((float) ReflectionHelpers.getField(host.view(), "shift_x"));
        int shiftY = Math.round((float) ReflectionHelpers.getField(host.view(), "shift_y"));
        assertEquals(0xFF00FF00, b.getPixel((left + right) / 2 + shiftX, Math.round(top - edge) + shiftY));
        assertEquals(0xFF00FF00, b.getPixel(Math.round(right + edge) + shiftX, (top + bottom) / 2 + shiftY));
        // The centre of the camera rect must stay black, so the ring is not filled.
        assertEquals(Color.BLACK, b.getPixel((left + right) / 2 + shiftX, (top + bottom) / 2 + shiftY));
        // In eco mode a frame held back inside the 66 ms interval still shows the glow.
        assertEquals(0xFF00FF00, draw().getPixel((left + right) / 2 + shiftX, Math.round(top - edge) + shiftY));
        // Counts green pixels more than 30 px from the rect box; any such pixel means the glow
        // spread across the screen.
        int far = 0;
        for (int y = 0; y < b.getHeight(); y++)
        {
            for (int x = 0; x < b.getWidth(); x++)
            {
                boolean near = x > left - 30 && x < right + 30 && y < bottom + 30;
                if (!near && Color.green(b.getPixel(x, y)) > 20) far++;
            }
        }
        assertEquals(0, far);
    }

    @Test
    public void bottomGridClippedToThePartialBlackoutEndsInsideIt()
    {
        // With the partial blackout, a bottom anchor and one icon per row, six icons stack upward
        // from the bottom.
        prefs.edit().putString("style", "icons").putBoolean("blackout_full", false)
             .putString("icon_y_anchor", "bottom").putInt("icon_per_row", 1).apply();
        host.bindObserver();
        host.bindOverlay();
        host.screen(false);
        for (int i = 0; i < 6; i++)
        {
            LightHost.install("com.app" + i, "app", Color.RED);
            host.post("com.app" + i, i);
        }
        // The test takes the visible area to end at 66% of the real height.
        float visibleBottom = CutoutLocator.realSize(host.app).y * 0.66f;
        assertTrue((float) ReflectionHelpers.getField(host.view(), "icons_bottom") <= visibleBottom);
        // Clipping must still leave more than one icon shown.
        assertTrue((int) ReflectionHelpers.getField(host.view(), "icon_count") > 1);
    }
}
