/*
 * Listens for status-bar notifications, keeps the ones that pass its filters together with at most
 * one synthetic battery-state item, and broadcasts a newest-first snapshot to this app's own
 * package. Posted, removed and battery events change the `items` and `summaries` maps under their
 * own locks, then post `publishRunnable` on the main-thread handler, so a burst of events ends in
 * one publish. Group summaries never become items; only their highest `number` per package travels
 * with the snapshot. On connect the receivers are registered, the maps are rebuilt from the active
 * notifications, and an alarm is set for the next night-mode boundary. Disconnecting drops both
 * receivers and asks for a rebind.
 */
package com.dravatix.applications.aod;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class notificationobserver extends NotificationListenerService
{
    private static final String TAG = "AOD-Notifications";

    /**
     * Action of the broadcast sent by `publish`, which carries the sorted item list under
     * `EXTRA_ITEMS` and the per-package summary counts under `EXTRA_APP_NUMBERS`.
     */
    public static final String ACTION_ITEMS = "com.dravatix.applications.aod.ITEMS";
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_APP_NUMBERS = "app_numbers";
    public static final String ACTION_WAKE = "com.dravatix.applications.aod.WAKE";
    public static final String ACTION_HIDE = "com.dravatix.applications.aod.HIDE";
    public static final String ACTION_AOD_SHOWN = "com.dravatix.applications.aod.AOD_SHOWN";
    public static final String ACTION_AOD_GONE = "com.dravatix.applications.aod.AOD_GONE";
    /**
     * `ACTION_CLEAR` and `ACTION_REEVAL` are the two actions `command_receiver` handles.
     */
    public static final String ACTION_CLEAR = "com.dravatix.applications.aod.CLEAR";
    public static final String ACTION_REEVAL = "com.dravatix.applications.aod.REEVAL";
    public static final String ACTION_TEST = "com.dravatix.applications.aod.TEST";

    /**
     * Pseudo package names used as both `pkg` and `key` of the synthetic battery item, so it can
     * be dropped by removing these three keys.
     */
    public static final String PKG_CHARGING = "aod.battery.charging";
    public static final String PKG_FULL = "aod.battery.full";
    public static final String PKG_LOW = "aod.battery.low";

    /**
     * Snapshot of the items last published.
     */
    public static volatile List<NotificationItem> latest = new ArrayList<>();

    /**
     * Accepted notifications keyed by `StatusBarNotification` key, so a repost with the same key
     * replaces its entry. Every access synchronizes on the map itself.
     */
    private final LinkedHashMap<String, NotificationItem> items = new LinkedHashMap<>();
    /**
     * Group-summary notifications, tracked separately from {@link #items}: their {@code number}
     * is counted per app, but they are never shown.
     */
    private final LinkedHashMap<String, NotificationItem> summaries = new LinkedHashMap<>();
    /**
     * Auto colors per package, filled only when no manual color is set and auto color is on. It is
     * cleared by `ACTION_REEVAL`.
     */
    private final HashMap<String, Integer> iconColorCache = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Constant of the battery item now shown, or "" for none. `handleBattery` compares against it
     * to skip repeated states.
     */
    private String batteryState = "";

    private battery_receiver batteryReceiver;
    private command_receiver commandReceiver;
    private PowerManager.WakeLock briefLock;
    /**
     * Gates `reloadActive`, which may query active notifications only while the listener is bound.
     */
    private boolean connected = false;

    private final Runnable publishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            publish();
        }
    };

    @Override
    public void onListenerConnected()
    {
        super.onListenerConnected();
        connected = true;
        Log.i(TAG, "onListenerConnected");
        Dbg.log("observer", "onListenerConnected");

        // Not reference counted, so repeated `acquireBrief` calls act on one lock instead of
        // stacking holds that would each need a release.
        briefLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "aod:notifications");
        briefLock.setReferenceCounted(false);

        commandReceiver = new command_receiver();
        IntentFilter cf = new IntentFilter();
        cf.addAction(ACTION_CLEAR);
        cf.addAction(ACTION_REEVAL);
        // Not exported, so only broadcasts from inside this app reach the command receiver.
        ContextCompat.registerReceiver(this, commandReceiver, cf,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The order matters: `reloadActive` clears `items`, so the battery item added by
        // `syncBatteryReceiver` from the sticky intent has to come after it, or the clear would
        // wipe it.
        reloadActive();
        syncBatteryReceiver();
        publish();
        scheduleNightBoundary();
    }

    @Override
    public void onListenerDisconnected()
    {
        Dbg.log("observer", "onListenerDisconnected");
        connected = false;
        super.onListenerDisconnected();
        // Asks the system to bind again, so the listener recovers without user action.
        requestRebind(this);
        try
        {
            if (batteryReceiver != null) unregisterReceiver(batteryReceiver);
        }
        catch (Exception e)
        {
        }
        batteryReceiver = null;
        // Cleared so that the sticky state at the next connect is not skipped as unchanged.
        batteryState = "";
        try
        {
            if (commandReceiver != null) unregisterReceiver(commandReceiver);
        }
        catch (Exception e)
        {
        }
        commandReceiver = null;
    }

    @Override
    public void onDestroy()
    {
        // Drops any pending publish so none runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        // The one-second wake lock keeps the CPU awake while the notification is filtered and the
        // publish is queued.
        acquireBrief();
        boolean accepted = consider(sbn);
        // Summaries count but never show: the log marks them explicitly.
        Notification n = sbn.getNotification();
        // Checked only for the log line, because `consider` has already routed summaries to
        // `rememberSummary`.
        boolean summary = n != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        Dbg.log("observer", "posted pkg=" + sbn.getPackageName() + " key=" + sbn.getKey() +
                " number=" + (n != null ? n.number : 0) + " accepted=" + accepted +
                (summary ? " (summary: counter only, no icon)" : ""));
        if (accepted)
        {
            // Removing before posting means any number of events queued before the handler runs
            // lead to a single publish.
            handler.removeCallbacks(publishRunnable);
            handler.post(publishRunnable);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        acquireBrief();
        boolean changed;
        synchronized (items)
        {
            // A key may sit in either map, so both removals are tried.
            changed = items.remove(sbn.getKey()) != null;
        }
        synchronized (summaries)
        {
            // `summaries.remove` comes first in the expression so that it always runs; with
            // `changed ||` first, the short-circuit would skip it after an item was removed.
            changed = summaries.remove(sbn.getKey()) != null || changed;
        }
        Dbg.log("observer", "removed pkg=" + sbn.getPackageName() + " key=" + sbn.getKey() + " changed=" + changed);
        if (changed)
        {
            handler.removeCallbacks(publishRunnable);
            // The 300 ms delay, restarted by each removal, folds a run of removals inside that
            // window into one publish.
            handler.postDelayed(publishRunnable, 300);
        }
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter)
    {
        // No map changes here. `publish` re-reads the filter through `dndSuppressed` and then
        // empties or restores the list.
        handler.removeCallbacks(publishRunnable);
        handler.post(publishRunnable);
    }

    /**
     * Registers or drops the battery receiver so that it follows the battery-light pref.
     */
    private void syncBatteryReceiver()
    {
        boolean want = Prefs.batteryLight(this);
        if (want && batteryReceiver == null)
        {
            batteryReceiver = new battery_receiver();
            IntentFilter bf = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // For `ACTION_BATTERY_CHANGED` the sticky intent comes back from registration, so the
            // current state is applied at once instead of waiting for the next change.
            Intent sticky = registerReceiver(batteryReceiver, bf);
            if (sticky != null)
            {
                handleBattery(sticky);
            }
            Dbg.log("observer", "battery receiver: registered (battery light on)");
        }
        else if (!want && batteryReceiver != null)
        {
            try
            {
                unregisterReceiver(batteryReceiver);
            }
            catch (Exception e)
            {
            }
            batteryReceiver = null;
            // Reset so that turning the light back on reapplies the current state rather than
            // skipping it as unchanged.
            batteryState = "";
            // No publish here; both callers post or run one right after this call.
            synchronized (items)
            {
                items.remove(PKG_CHARGING);
                items.remove(PKG_FULL);
                items.remove(PKG_LOW);
            }
            Dbg.log("observer", "battery receiver: unregistered (battery light off)");
        }
    }

    private void acquireBrief()
    {
        try
        {
            // The timed acquire releases itself after 1000 ms, so no release call is needed.
            if (briefLock != null) briefLock.acquire(1000);
        }
        catch (Exception e)
        {
        }
    }

    private static boolean isCall(Notification n, String template)
    {
        // A call is recognised by its category, by a full-screen intent, or by an `EXTRA_TEMPLATE`
        // style class name that contains "CallStyle".
        if (Notification.CATEGORY_CALL.equals(n.category)) return true;
        if (n.fullScreenIntent != null) return true;
        return template != null && template.contains("CallStyle");
    }

    /**
     * Applies the drop rules and stores the notification. Returns true when an item was stored
     * or a summary count changed.
     */
    private boolean consider(StatusBarNotification sbn)
    {
        if (sbn == null) return false;
        try
        {
            String pkg = sbn.getPackageName();
            // Notifications from this app and from the "android" system package are dropped before
            // the package is even remembered.
            if (pkg == null || pkg.equals(getPackageName()) || pkg.equals("android"))
            {
                return false;
            }

            // Known source, remembered regardless of whether it is shown now.
            Prefs.rememberSeenPackage(this, pkg);

            // Apps that are not allowed are dropped, group summaries included.
            if (!Prefs.appAllowed(this, pkg)) return false;

            Notification n = sbn.getNotification();
            if (n == null) return false;

            // Group summaries only feed the per-app counters and are never shown.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            {
                // A summary stops here and never reaches the persistent, progress or media checks.
                return rememberSummary(sbn.getKey(), pkg, n.number);
            }

            Bundle extras = n.extras;
            String template = extras != null ? extras.getString(Notification.EXTRA_TEMPLATE) : null;

            // Foreground-service / no-clear / non-clearable notifications show only if the
            // configured PersistentPolicy allows them.
            boolean foreground = (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0;
            boolean noClear = (n.flags & Notification.FLAG_NO_CLEAR) != 0;
            if (foreground || noClear || !sbn.isClearable())
            {
                String mode = Prefs.persistentMode(this);
                boolean call = isCall(n, template);
                // The per-app list is consulted only when the mode uses one; otherwise `listed`
                // stays false.
                boolean listed = PersistentPolicy.usesAppList(mode) && Prefs.persistentAppListed(this, pkg);
                boolean allowed = PersistentPolicy.allow(mode, call, listed);
                Dbg.log("observer", "persistent " + pkg + " mode=" + mode + " call=" + call +
                        " listed=" + listed + " -> " + (allowed ? "show" : "drop"));
                if (!allowed)
                {
                    return false;
                }
            }

            if (extras != null)
            {
                // Progress that is still running is dropped.
                if (extras.containsKey(Notification.EXTRA_PROGRESS))
                {
                    int cur = extras.getInt(Notification.EXTRA_PROGRESS, -1);
                    int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
                    // Example: 40 of 100 is dropped, while 0 of 100, 100 of 100 and any `max` of 0
                    // (no bar or indeterminate) are kept.
                    if (max > 0 && cur > 0 && cur < max)
                    {
                        return false;
                    }
                }

                // Media players are dropped.
                if (extras.getParcelable(Notification.EXTRA_MEDIA_SESSION) != null)
                {
                    return false;
                }
                if (template != null && template.contains("MediaStyle"))
                {
                    return false;
                }
            }

            NotificationItem item = new NotificationItem();
            item.pkg = pkg;
            item.key = sbn.getKey();
            item.postTime = sbn.getPostTime();
            // A negative count is clamped to 0.
            item.number = Math.max(0, n.number);
            Icon small = n.getSmallIcon();
            // Only resource-backed small icons give an id; bitmap or URI icons leave 0.
            item.iconRes = (small != null && small.getType() == Icon.TYPE_RESOURCE) ? small.getResId() : 0;
            // `accent` keeps the notification's own color, while `color` is the display color from
            // the app prefs or the icon.
            item.accent = n.color;
            item.color = resolveColor(pkg);

            synchronized (items)
            {
                // `put` on an existing key keeps its old slot in the LinkedHashMap, but `publish`
                // re-sorts by `postTime`, so the order still follows the new post time.
                items.put(item.key, item);
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure while reading the notification rejects it, so no item is stored.
            Log.w(TAG, "consider: " + e);
            return false;
        }
    }

    /** Counts a group summary without publishing it; true when the total actually moved. */
    private boolean rememberSummary(String key, String pkg, int number)
    {
        int n = Math.max(0, number);
        synchronized (summaries)
        {
            NotificationItem prev = summaries.get(key);
            // An unchanged count for the same key and package returns false, so no publish is
            // triggered.
            if (prev != null && prev.number == n && prev.pkg.equals(pkg))
            {
                return false;
            }
            NotificationItem s = new NotificationItem();
            s.pkg = pkg;
            s.key = key;
            s.number = n;
            summaries.put(key, s);
        }
        Dbg.log("observer", "summary counter pkg=" + pkg + " number=" + n);
        return true;
    }

    /** Highest summary count per package. */
    private HashMap<String, Integer> summaryNumbers()
    {
        // Example: summaries for one package with counts 3 and 5 give 5 for that package, not 8.
        HashMap<String, Integer> out = new HashMap<>();
        synchronized (summaries)
        {
            for (NotificationItem s : summaries.values())
            {
                Integer cur = out.get(s.pkg);
                if (cur == null || s.number > cur)
                {
                    out.put(s.pkg, s.number);
                }
            }
        }
        return out;
    }

    private int resolveColor(String pkg)
    {
        // Lookup order: a non-zero manual app color, then the fallback if auto color is off, then
        // the cache, then the dominant color of the app icon.
        int manual = Prefs.appColor(this, pkg);
        if (manual != 0) return manual;
        int fallback = Prefs.color(this);
        if (!Prefs.autoColor(this)) return fallback;
        Integer cached = iconColorCache.get(pkg);
        if (cached != null) return cached;
        int c = fallback;
        try
        {
            Drawable d = getPackageManager().getApplicationIcon(pkg);
            c = ColorUtil.dominantColor(d, fallback);
        }
        catch (Exception e)
        {
        }
        // The fallback is cached too when the icon lookup fails, so a missing package is not
        // retried until the cache is cleared.
        iconColorCache.put(pkg, c);
        return c;
    }

    private void handleBattery(Intent intent)
    {
        try
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Example: level 45 with scale 50 gives 90%. A scale of 0 or less gives 0.
            int pct = scale > 0 ? level * 100 / scale : 0;

            boolean charging = plugged != 0 && status == BatteryManager.BATTERY_STATUS_CHARGING;
            // Full wins over charging, and charging wins over low. Low needs the device to be
            // unplugged, so 15% while unplugged shows low, but 15% while charging shows charging.
            boolean full = plugged != 0 && (status == BatteryManager.BATTERY_STATUS_FULL || pct >= 100);
            boolean low = plugged == 0 && pct <= 15;

            String next = "";
            if (Prefs.batteryLight(this))
            {
                if (full) next = PKG_FULL;
                else if (charging) next = PKG_CHARGING;
                else if (low) next = PKG_LOW;
            }
            // Stops when the state is unchanged, so the frequent battery broadcasts don't
            // republish or reset `postTime`.
            if (next.equals(batteryState)) return;
            batteryState = next;
            Dbg.log("observer", "batteryState=" + (next.isEmpty() ? "(none)" : next));

            synchronized (items)
            {
                // All three keys are removed before one is added, so at most one battery item
                // exists at a time.
                items.remove(PKG_CHARGING);
                items.remove(PKG_FULL);
                items.remove(PKG_LOW);
                if (!next.isEmpty())
                {
                    NotificationItem item = new NotificationItem();
                    item.pkg = next;
                    item.key = next;
                    item.batteryEvent = true;
                    item.postTime = System.currentTimeMillis();
                    // A fixed opaque color per state, chosen by the constant picked above.
                    item.color = PKG_FULL.equals(next) ? 0xFF7CFC00 :
                            PKG_CHARGING.equals(next) ? 0xFF00E676 : 0xFFFF3D00;
                    items.put(item.key, item);
                }
            }
            handler.removeCallbacks(publishRunnable);
            handler.post(publishRunnable);
        }
        catch (Exception e)
        {
            Log.w(TAG, "battery: " + e);
        }
    }

    private boolean dndSuppressed()
    {
        // With respect-DND on, any filter other than "all" hides the existing items too.
        try
        {
            return Prefs.respectDnd(this) && getCurrentInterruptionFilter() != INTERRUPTION_FILTER_ALL;
        }
        catch (Exception e)
        {
            // If the filter can't be read, items are shown instead of hidden.
            return false;
        }
    }

    private void reloadActive()
    {
        synchronized (items)
        {
            // Both maps are cleared even when disconnected, so stale entries never outlive the
            // binding.
            items.clear();
        }
        synchronized (summaries)
        {
            summaries.clear();
        }
        if (!connected) return;
        try
        {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null)
            {
                for (StatusBarNotification n : active)
                {
                    // Each active notification goes through the same filter as a new post; its
                    // return value is ignored because the caller publishes afterwards.
                    consider(n);
                }
            }
            Dbg.log("observer", "reloadActive: " + (active != null ? active.length : 0) + " active");
        }
        catch (Exception e)
        {
            Log.w(TAG, "reload active: " + e);
        }
    }

    // ── publishing ─────────────────────────────────────────────────────────────

    private void publish()
    {
        ArrayList<NotificationItem> out = new ArrayList<>();
        // While suppressed, an empty list is still broadcast, so receivers clear their display;
        // the summary counts are sent anyway.
        if (!dndSuppressed())
        {
            synchronized (items)
            {
                out.addAll(items.values());
            }
            // Newest first by post time. The battery item uses the wall-clock time at which its
            // state changed.
            Collections.sort(out, (a, b) -> Long.compare(b.postTime, a.postTime));
        }
        // A new list replaces `latest` rather than changing the old one, and the volatile write
        // lets other threads see it whole.
        latest = out;

        HashMap<String, Integer> summary = summaryNumbers();
        Intent i = new Intent(ACTION_ITEMS);
        // Limited to this package, so no other app receives the items.
        i.setPackage(getPackageName());
        i.putParcelableArrayListExtra(EXTRA_ITEMS, out);
        i.putExtra(EXTRA_APP_NUMBERS, summary);
        sendBroadcast(i);
        Log.i(TAG, "publish: " + out.size() + " item(s)");
        Dbg.log("observer", "publish n=" + out.size() + " dnd=" + dndSuppressed() +
                " newest=" + (out.isEmpty() ? "-" : out.get(0).key) +
                " summaryNumbers=" + summary);
    }

    // ── night mode re-evaluation alarm ────────────────────────────────────────

    private void scheduleNightBoundary()
    {
        try
        {
            if (!Prefs.night(this)) return;
            Calendar now = Calendar.getInstance();
            // Minutes since midnight, e.g. 22:30 gives 1350.
            int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int nextMin = nextBoundary(nowMin, Prefs.nightStart(this), Prefs.nightEnd(this));
            if (nextMin < 0) return;
            Calendar at = (Calendar) now.clone();
            at.set(Calendar.HOUR_OF_DAY, nextMin / 60);
            at.set(Calendar.MINUTE, nextMin % 60);
            at.set(Calendar.SECOND, 0);
            // The target lies in the past when the boundary falls after midnight or equals the
            // current minute, so it moves to tomorrow.
            if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1);

            Intent intent = new Intent(this, autostart_service.class);
            intent.setAction(ACTION_REEVAL);
            // The fixed request code 77 together with `FLAG_UPDATE_CURRENT` makes each call
            // replace the same pending alarm rather than add another.
            PendingIntent pi = PendingIntent.getBroadcast(this, 77, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            long delta = at.getTimeInMillis() - now.getTimeInMillis();
            // The wall-clock gap is turned into an elapsed-realtime deadline, so a later clock
            // change doesn't move it, and the idle-allowed wakeup still fires in doze.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delta, pi);
        }
        catch (Exception e)
        {
            Log.w(TAG, "night alarm: " + e);
        }
    }

    private static int nextBoundary(int nowMin, int start, int end)
    {
        int best = -1;
        for (int b : new int[]{start, end})
        {
            // Forward distance in minutes, wrapped over a day. Example: now 1350 (22:30), start
            // 1380, end 420 gives 30 and 510, so 1380 (23:00) is chosen.
            int d = ((b - nowMin) + 1440) % 1440;
            // A boundary equal to now counts as a full day away, so the alarm is never set for the
            // current minute.
            if (d == 0) d = 1440;
            if (best < 0 || d < best) best = d;
        }
        return best >= 0 ? (nowMin + best) % 1440 : -1;
    }

    // ── commands ──────────────────────────────────────────────────────────────

    /** Cancels all notifications via the listener and publishes the emptied item list. */
    public void clearAllNotifications()
    {
        Dbg.log("observer", "clearAllNotifications");
        try
        {
            // The system cancels the clearable ones. `items` is emptied here instead of waiting
            // for each removal callback, and `summaries` stays as it is.
            cancelAllNotifications();
            synchronized (items)
            {
                items.clear();
            }
            publish();
        }
        catch (Exception e)
        {
            Log.w(TAG, "clearAll: " + e);
        }
    }

    private class battery_receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter already limits this receiver to this action; the check guards against any
            // other intent.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                handleBattery(intent);
            }
        }
    }

    private class command_receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Dbg.log("observer", "recv cmd " + action);
            if (ACTION_CLEAR.equals(action))
            {
                clearAllNotifications();
            }
            else if (ACTION_REEVAL.equals(action))
            {
                // The cache is cleared because color prefs may have changed. The state is reset so
                // that the next battery broadcast re-adds its item, which `reloadActive` is about
                // to clear.
                iconColorCache.clear();
                batteryState = "";
                reloadActive();
                syncBatteryReceiver();
                handler.removeCallbacks(publishRunnable);
                handler.post(publishRunnable);
                // The next boundary is set again after every re-evaluation.
                scheduleNightBoundary();
            }
        }
    }

    /** Asks the system to rebind this notification listener. */
    public static void requestRebind(Context context)
    {
        try
        {
            ComponentName cn = new ComponentName(context, notificationobserver.class);
            // This is the static platform call, so it works from any `Context` even while the
            // listener is unbound.
            NotificationListenerService.requestRebind(cn);
        }
        catch (Exception e)
        {
            Log.w(TAG, "rebind: " + e);
        }
    }
}
