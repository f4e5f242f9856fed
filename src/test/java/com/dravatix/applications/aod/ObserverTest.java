/*
 * Tests for notificationobserver under Robolectric: the listener that turns posted notifications
 * into the static list notificationobserver.latest and broadcasts ACTION_ITEMS. Notifications go
 * in through LightHost, and the tests check which packages latest keeps and in what order, the
 * fields of each item, the battery items driven by ACTION_BATTERY_CHANGED, and the alarm set at
 * the next night-window boundary. pkgs() reads latest in order, so one assertion on it covers both
 * filtering and newest-first ordering.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ObserverTest
{
    private final LightHost host = new LightHost();
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        prefs = Prefs.get(host.app);
    }

    private static List<String> pkgs()
    {
        List<String> out = new ArrayList<>();
        // Lists package names in the order of latest, so equality checks also check ordering.
        for (NotificationItem i : notificationobserver.latest) out.add(i.pkg);
        return out;
    }

    @Test
    public void notificationsBecomeItemsNewestFirst()
    {
        // Set before binding, so the first mail item already carries this colour.
        Prefs.setAppColor(host.app, "com.mail", 0xFF112233);
        host.bindObserver();
        host.bindOverlay();
        long t = System.currentTimeMillis();
        host.post(host.app.getPackageName(), 1);
        host.post("android", 2);
        host.post("com.mail", 3, LightHost.builder(host.app).setNumber(4).build(), t - 2000);
        host.post("com.chat", 4, LightHost.builder(host.app).build(), t - 1000);
        host.post("com.chat", 5, LightHost.builder(host.app).setGroup("g").setGroupSummary(true).setNumber(7).build(), t);
        host.post("com.dl", 6, LightHost.builder(host.app).setProgress(100, 40, false).build(), t);
        host.post("com.player", 7, LightHost.builder(host.app).setStyle(new Notification.MediaStyle()).build(), t);
        host.post("com.sync", 8, LightHost.builder(host.app).setOngoing(true).build(), t);
        host.post("com.phone", 9, LightHost.builder(host.app).setOngoing(true).setCategory(Notification.CATEGORY_CALL).build(), t);

        // The app's own notification, "android", progress, media and plain ongoing ones are
        // dropped, and a call passes; the two com.chat posts fold into one entry, and mail, posted
        // at t - 2000, comes last.
        assertEquals(List.of("com.phone", "com.chat", "com.mail"), pkgs());
        NotificationItem mail = notificationobserver.latest.get(2);
        assertEquals("0|com.mail|3|null|1000", mail.key);
        assertEquals(4, mail.number);
        assertEquals(android.R.drawable.ic_dialog_info, mail.iconRes);
        assertEquals(0xFF112233, mail.color);
        // com.chat has no colour of its own and gets the default.
        assertEquals(Prefs.DEFAULT_COLOR, notificationobserver.latest.get(1).color);
        Intent items = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
        {
            // Keeps the last ACTION_ITEMS broadcast, which reflects all nine posts.
            if (notificationobserver.ACTION_ITEMS.equals(i.getAction())) items = i;
        }
        // The app_numbers map carries the group summary's count of 7 for com.chat.
        assertEquals(7, (int) ((HashMap<?, ?>) items.getSerializableExtra("app_numbers")).get("com.chat"));
        // Packages that were filtered out are still recorded as seen.
        assertTrue(Prefs.seenPackages(host.app).containsAll(Set.of("com.mail", "com.dl", "com.player", "com.sync")));

        // Persistent policy: listed apps pass in calls_apps mode, nothing passes in "none".
        Prefs.setPersistentApp(host.app, "com.sync", true);
        // Posted at t + 1, so it becomes the newest and comes first.
        host.post("com.sync", 8, LightHost.builder(host.app).setOngoing(true).build(), t + 1);
        assertEquals("com.sync", pkgs().get(0));

        // Removal republishes after a short delay.
        host.observer.onNotificationRemoved(host.sbn("com.chat", 4, LightHost.builder(host.app).build(), t));
        LightHost.idle(400);
        assertEquals(List.of("com.sync", "com.phone", "com.mail"), pkgs());

        // Only the selected apps light in "selected" mode.
        prefs.edit().putString("filter_mode", "selected").putStringSet("filter_apps", Set.of("com.mail")).apply();
        // com.other is not in filter_apps, so the list keeps its three entries.
        host.post("com.other", 10);
        assertEquals(3, pkgs().size());

        // CLEAR cancels everything; REEVAL reloads what is still active.
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_CLEAR).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
        assertEquals(List.of(), pkgs());
        StatusBarNotification active = host.sbn("com.mail", 3, LightHost.builder(host.app).build(), t);
        // These stand for the notifications still active in the shade; after REEVAL only com.mail
        // passes the "selected" filter.
        shadowOf(host.observer).addActiveNotification(active);
        shadowOf(host.observer).addActiveNotification(host.sbn("com.chat", 4, LightHost.builder(host.app).build(), t));
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_REEVAL).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
        assertEquals(List.of("com.mail"), pkgs());

        // Do Not Disturb empties the published list while respect_dnd is on.
        host.observer.requestInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        host.observer.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        LightHost.idle(0);
        assertEquals(List.of(), pkgs());
    }

    private Intent battery(int status, int level, int plugged)
    {
        // With a scale of 100, the level is a percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void batteryLightAddsOneItem()
    {
        prefs.edit().putBoolean("battery_light", true).apply();
        // Sent as sticky before binding, so the observer can read the current state when it
        // connects.
        host.app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 0));
        host.bindObserver();
        // Discharging at 10% gives one low-battery item.
        assertEquals(List.of(notificationobserver.PKG_LOW), pkgs());
        assertTrue(notificationobserver.latest.get(0).batteryEvent);
        // Connecting again brings the light back from the sticky state.
        host.observer.onListenerDisconnected();
        host.observer.onListenerConnected();
        LightHost.idle(0);
        assertEquals(List.of(notificationobserver.PKG_LOW), pkgs());
        host.app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, BatteryManager.BATTERY_PLUGGED_AC));
        LightHost.idle(0);
        // Charging, full and normal discharge at 60% give PKG_CHARGING, PKG_FULL and then no item.
        assertEquals(List.of(notificationobserver.PKG_CHARGING), pkgs());
        host.app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_AC));
        LightHost.idle(0);
        assertEquals(List.of(notificationobserver.PKG_FULL), pkgs());
        host.app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 60, 0));
        LightHost.idle(0);
        assertEquals(List.of(), pkgs());

        host.app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 5, 0));
        LightHost.idle(0);
        assertEquals(1, pkgs().size());
        // Turning battery_light off takes effect at the next REEVAL and removes the 5% item.
        prefs.edit().putBoolean("battery_light", false).apply();
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_REEVAL).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
        assertEquals(List.of(), pkgs());
    }

    @Test
    public void nightBoundaryAlarmHandsReevalOnAndEndsABurst()
    {
        Calendar now = Calendar.getInstance();
        // nowMin drops the seconds. (nowMin + 1430) % 1440 is ten minutes ago and (nowMin + 10) %
        // 1440 ten minutes ahead, wrapping past midnight: at nowMin 5, start is 1435 and end 15.
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        prefs.edit().putBoolean("night", true).putInt("night_start", (nowMin + 1430) % 1440)
             .putInt("night_end", (nowMin + 10) % 1440).apply();
        host.bindObserver();
        host.bindOverlay();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        long inMs = alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
        // The window ends 9 to 10 minutes ahead, since the current seconds are already past
        // nowMin; the check allows from 8.
        assertTrue(inMs > 8 * 60000L && inMs <= 10 * 60000L);

        // The demo runs inside the night window; the boundary alarm ends it through REEVAL.
        host.app.sendBroadcast(new Intent(notificationobserver.ACTION_TEST).setPackage(host.app.getPackageName()));
        LightHost.idle(0);
        assertTrue(host.view().isRunning());
        shadowOf(host.app).clearBroadcastIntents();
        // Firing the boundary alarm has to send REEVAL and ITEMS and stop the running demo.
        shadowOf(am).fireAlarm(alarm);
        LightHost.idle(0);
        assertTrue(host.sent(notificationobserver.ACTION_REEVAL));
        assertTrue(host.sent(notificationobserver.ACTION_ITEMS));
        assertTrue(!host.view().isRunning());
    }
}
