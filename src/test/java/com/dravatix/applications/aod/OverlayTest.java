/*
 * Tests for overlayservice under Robolectric, which draws light bursts in a GlowRendererView. Each
 * test binds both services through bind(), sets screen and keyguard state through LightHost, posts
 * notifications, then moves the main-looper clock to check when a burst starts, what it draws, and
 * when it stops, hides and locks. Drawing settings are read from the view's private fields with
 * ReflectionHelpers. setUp stores a 60 s timeout, which the timing checks below depend on.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
    private final LightHost host = new LightHost();
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        prefs = Prefs.get(host.app);
        prefs.edit().putInt("timeout_sec", 60).apply();
    }

    private void bind()
    {
        host.bindObserver();
        host.bindOverlay();
    }

    private void send(String action)
    {
        // Addresses the broadcast to the app's own package and runs what it queues.
        host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
    }

    private boolean locked()
    {
        // True once the overlay has asked for the lock-screen global action.
        return shadowOf(host.overlay).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
    }

    @Test
    public void screenOffBurstRunsItsTimeThenHidesAndLocks()
    {
        prefs.edit().putString("style", "edge").putString("anim", "flash").putInt("stroke_dp", 6)
             .putInt("speed_ms", 900).putInt("aod_visibility", 50).apply();
        bind();
        GlowRendererView view = host.view();
        // The view exists from binding on, but stays hidden until a burst.
        assertEquals(View.GONE, view.getVisibility());
        host.screen(false);
        Prefs.setAppColor(host.app, "com.chat", 0xFF00FF00);
        host.post("com.mail", 1);
        host.post("com.chat", 2);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.isRunning());
        // The burst uses the colour of the newest notification's app: com.chat's green.
        assertEquals(0xFF00FF00, (int) ReflectionHelpers.getField(view, "color"));
        assertEquals("edge", ReflectionHelpers.getField(view, "style"));
        assertEquals("flash", ReflectionHelpers.getField(view, "anim"));
        assertEquals(900, (int) ReflectionHelpers.getField(view, "speed_ms"));
        // stroke_dp 6 is drawn as 6 × density pixels, and aod_visibility 50 becomes 0.5.
        assertEquals(6f * host.app.getResources().getDisplayMetrics().density,
                     (float) ReflectionHelpers.getField(view, "stroke_px"), 0.01f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(view, "element_visibility"), 0.001f);
        assertTrue(ReflectionHelpers.getField(view, "blackout"));

        // A style change applies to the running burst.
        prefs.edit().putString("style", "ring").apply();
        // A stored change reaches the running burst within 100 ms.
        LightHost.idle(100);
        assertEquals("ring", ReflectionHelpers.getField(view, "style"));

        shadowOf(host.app).clearBroadcastIntents();
        // Counting the earlier 100 ms, the burst still runs at 59.1 s and has stopped by 61.1 s;
        // stopping sends HIDE and locks the screen.
        LightHost.idle(59_000);
        assertTrue(view.isRunning());
        LightHost.idle(2_000);
        assertFalse(view.isRunning());
        assertTrue(host.sent(notificationobserver.ACTION_HIDE));
        assertTrue(locked());
    }

    @Test
    public void freshNotificationStretchesTheCpuLockToTheNewBurst()
    {
        bind();
        host.screen(false);
        host.post("com.mail", 1);
        // The CPU wake lock has to be held while a burst runs with the screen off.
        PowerManager.WakeLock cpu = ReflectionHelpers.getField(host.overlay, "partialLock");
        assertTrue(cpu.isHeld());
        LightHost.idle(30_000);
        // At 30 s a new notification starts a fresh burst; 40 s later, past the first burst's 60
        // s, both the burst and the lock go on.
        host.post("com.chat", 2);
        LightHost.idle(40_000);
        assertTrue(host.view().isRunning());
        assertTrue(cpu.isHeld());
    }

    @Test
    public void lockedScreenLightsUnlockedWaitsAndUnlockClears()
    {
        prefs.edit().putBoolean("clear_on_unlock", true).putBoolean("canvas_fallback", true).apply();
        bind();
        GlowRendererView view = host.view();
        // Screen on but keyguard locked: a notification lights at once, and no activity is
        // started.
        host.locked(true);
        host.post("com.mail", 1);
        assertTrue(view.isRunning());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Unlock stops it, hides, and clears the notifications.
        host.locked(false);
        shadowOf(host.app).clearBroadcastIntents();
        // USER_PRESENT after unlocking stops the burst and sends HIDE and CLEAR; with
        // clear_on_unlock the list is emptied.
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        LightHost.idle(0);
        assertFalse(view.isRunning());
        assertTrue(host.sent(notificationobserver.ACTION_HIDE));
        assertTrue(host.sent(notificationobserver.ACTION_CLEAR));
        assertTrue(notificationobserver.latest.isEmpty());

        // Unlocked, a fresh notification waits for the next screen-off.
        LightHost.idle(2000);
        // Unlocked with the screen on, the new notification does not light until the screen goes
        // off.
        host.post("com.chat", 2);
        assertFalse(view.isRunning());
        host.screen(false);
        assertTrue(view.isRunning());
    }

    @Test
    public void nightTestHideAndSwitchingOff()
    {
        Calendar now = Calendar.getInstance();
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Same night window as in ObserverTest: ten minutes either side of now, so notifications
        // do not light.
        prefs.edit().putBoolean("night", true).putInt("night_start", (nowMin + 1430) % 1440)
             .putInt("night_end", (nowMin + 10) % 1440).apply();
        bind();
        GlowRendererView view = host.view();
        host.screen(false);
        host.post("com.mail", 1);
        assertFalse(view.isRunning());

        // TEST runs a 6 s demo in the given colour; HIDE stops a burst.
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_TEST).setPackage(host.app.getPackageName())
                                       .putExtra("color", 0xFFABCDEF));
        LightHost.idle(0);
        assertTrue(view.isRunning());
        assertEquals(0xFFABCDEF, (int) ReflectionHelpers.getField(view, "color"));
        // The demo ends on its own: running at 0 s, stopped by 6.5 s.
        LightHost.idle(6_500);
        assertFalse(view.isRunning());
        send(notificationobserver.ACTION_TEST);
        assertTrue(view.isRunning());
        send(notificationobserver.ACTION_HIDE);
        assertFalse(view.isRunning());

        // Switching the app off stops a burst.
        send(notificationobserver.ACTION_TEST);
        shadowOf(host.app).clearBroadcastIntents();
        // Only idle(0) follows, so the burst must stop as soon as the stored flag changes, and
        // HIDE is sent.
        prefs.edit().putBoolean("enabled", false).apply();
        LightHost.idle(0);
        assertFalse(view.isRunning());
        assertTrue(host.sent(notificationobserver.ACTION_HIDE));
    }
}
