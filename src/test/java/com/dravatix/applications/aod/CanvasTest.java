/*
 * Checks the full-screen canvas path used when canvas_fallback is on. A notification posted while
 * the screen is off starts AodScreenActivity, and the test then drives each way the activity
 * closes. The shared LightHost binds the observer and overlay services and posts notifications.
 * setUp shortens timeout_sec to 60 so the self-close timer can be reached.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest
{
    private final LightHost host = new LightHost();
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        prefs = Prefs.get(host.app);
        prefs.edit().putBoolean("canvas_fallback", true).putInt("timeout_sec", 60).apply();
    }

    private ActivityController<AodScreenActivity> canvas(Intent i)
    {
        return Robolectric.buildActivity(AodScreenActivity.class, i).setup();
    }

    /**
     * A down and an up at the same instant and point make one tap; two of them in a row form the
     * double tap.
     */
    private static void tap(View v)
    {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void screenOffBurstLaunchesTheCanvasWhichClosesOnItsCues()
    {
        host.bindObserver();
        host.bindOverlay();
        host.screen(false);
        host.post("com.mail", 1);
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AodScreenActivity.class.getName(), launched.getComponent().getClassName());

        // Resumed, it tells the overlay, which keeps the dark backdrop.
        shadowOf(host.app).clearBroadcastIntents();
        ActivityController<AodScreenActivity> c = canvas(launched);
        LightHost.idle(0);
        assertTrue(host.sent(notificationobserver.ACTION_AOD_SHOWN));
        // The private fields are read by reflection: the overlay records that the canvas is up,
        // and its view keeps the blackout.
        assertTrue(ReflectionHelpers.getField(host.overlay, "canvasShown"));
        assertTrue(ReflectionHelpers.getField(host.view(), "blackout"));

        // Double tap (double_tap_wake is on by default) sends WAKE and closes it.
        View root = c.get().getWindow().getDecorView();
        // A single tap must not close the canvas.
        tap(root);
        assertFalse(c.get().isFinishing());
        tap(root);
        assertTrue(host.sent(notificationobserver.ACTION_WAKE));
        assertTrue(c.get().isFinishing());

        // HIDE closes it.
        c = canvas(launched);
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_HIDE).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
        assertTrue(c.get().isFinishing());

        // Paused, it says AOD_GONE and closes.
        c = canvas(launched);
        shadowOf(host.app).clearBroadcastIntents();
        c.pause();
        assertTrue(host.sent(notificationobserver.ACTION_AOD_GONE));
        assertTrue(c.get().isFinishing());

        // With no burst left to end it, it closes itself timeout_sec + 5 s after start.
        prefs.edit().putBoolean("enabled", false).apply();
        LightHost.idle(0);
        c = canvas(launched);
        // A 60 s timeout plus 5 s puts the close at 65 s, so it is still open at 64 s and closed
        // by 66 s.
        LightHost.idle(64_000);
        assertFalse(c.get().isFinishing());
        LightHost.idle(2_000);
        assertTrue(c.get().isFinishing());
    }
}
