/*
 * Stands in for the Android system around the app's notification listener and accessibility
 * overlay in Robolectric tests. bindObserver and bindOverlay create the two services, run their
 * connect callbacks and keep them in fields. post, view and locked then use those fields, so
 * bindObserver must run before post and bindOverlay before view. Each step that sets off work ends
 * by running the main looper through idle, so queued handlers and broadcasts have run when the
 * call returns.
 */
package com.dravatix.applications.aod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** Plays Android's part for the light tests: binds the services, posts notifications, turns the screen. */
final class LightHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until bindObserver runs; post dereferences it.
     */
    notificationobserver observer;
    /**
     * Null until bindOverlay runs; locked checks for that, while view would fail.
     */
    overlayservice overlay;

    notificationobserver bindObserver()
    {
        observer = Robolectric.buildService(notificationobserver.class).create().get();
        // The host's Do Not Disturb is off, as on a phone by default.
        observer.requestInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // create() only runs onCreate, so the connect callback is called directly, as the system
        // would after binding.
        observer.onListenerConnected();
        idle(0);
        return observer;
    }

    overlayservice bindOverlay()
    {
        overlay = Robolectric.buildService(overlayservice.class).create().get();
        overlay.onServiceConnected();
        // Advances 700 ms rather than 0, so work the overlay schedules shortly after connecting
        // has run before a test looks for its window.
        idle(700);
        return overlay;
    }

    GlowRendererView view()
    {
        WindowManager wm = (WindowManager) overlay.getSystemService(Context.WINDOW_SERVICE);
        // Searches the views added through the overlay's WindowManager and returns null when none
        // is a GlowRendererView.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
        {
            if (v instanceof GlowRendererView) return (GlowRendererView) v;
        }
        return null;
    }

    /** Installs an app in the host's package manager, with a plain icon of one colour. */
    static void install(String pkg, String label, int iconColor)
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(iconColor));
    }

    static void idle(long ms)
    {
        // Moves the main looper's clock forward by ms and runs every task due by then; idle(0)
        // only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void locked(boolean locked)
    {
        // Sets the keyguard through both the application's and the overlay's context, so either
        // lookup reports the same state.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
        if (overlay != null)
        {
            shadowOf((KeyguardManager) overlay.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
        }
    }

    void screen(boolean on)
    {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(on ? Display.STATE_ON : Display.STATE_OFF);
        // Turning the screen off also locks the keyguard, as a phone does; turning it on leaves
        // the lock as it was.
        if (!on) locked(true);
        // The display state is set before the broadcast, so receivers that read the display see
        // the new state.
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle(500);
    }

    static Notification.Builder builder(Context c)
    {
        return new Notification.Builder(c, "ch").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("t");
    }

    StatusBarNotification sbn(String pkg, int id, Notification n, long postTime)
    {
        // The arguments are package, op package, id, null tag, uid 1000, pid 0, notification, user
        // 0, no override group key and post time; the observer's keys come from these, as in
        // "0|com.mail|3|null|1000".
        return new StatusBarNotification(pkg, pkg, id, null, 1000, 0, n, UserHandle.getUserHandleForUid(0), null, postTime);
    }

    StatusBarNotification post(String pkg, int id, Notification n, long postTime)
    {
        StatusBarNotification s = sbn(pkg, id, n, postTime);
        // The listener callback is called directly instead of going through a notification
        // manager, then the looper runs what it queued.
        observer.onNotificationPosted(s);
        idle(0);
        return s;
    }

    StatusBarNotification post(String pkg, int id)
    {
        // Uses the current wall time, so the notification counts as the newest one posted so far.
        return post(pkg, id, builder(app).build(), System.currentTimeMillis());
    }

    boolean sent(String action)
    {
        // Matches on action only, whatever package the intent is addressed to.
        for (Intent i : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }
}
