/*
 * Gives typed, static access to the app's settings, all stored in one private SharedPreferences
 * file reached through get(). Most getters read their key on every call and fall back to the
 * default that SettingsSchema returns for the same key string, so nothing is cached here and a
 * saved change is seen on the next read. A few readers also write: visibility() and
 * persistentMode() migrate older keys into newer ones and store the result, and persistentApps()
 * seeds and stores its set on first read. String sets are always returned as fresh HashSet copies,
 * so callers may change them freely. Per-app colors are kept in a single delimited string that
 * appColor() parses and setAppColor() rebuilds.
 */
package com.dravatix.applications.aod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.telecom.TelecomManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Central access to the settings (one SharedPreferences file).
 * Defaults are resolved from SettingsSchema; this is the typed
 * access layer on top.
 */
public final class Prefs {
    /**
     * Name of the one preferences file that every accessor opens through get().
     */
    public static final String FILE = "aod_settings";

    /**
     * Each key string is both the name a value is stored under and the lookup key passed to
     * SettingsSchema; changing a string stops older saved values under the previous name from
     * being read.
     */
    public static final String ENABLED = "enabled";
    public static final String AOD_LIGHT = "aod_light";
    public static final String SCREEN_ON_LIGHT = "screen_on_light";
    public static final String DOUBLE_TAP_WAKE = "double_tap_wake";
    public static final String CLEAR_ON_UNLOCK = "clear_on_unlock";
    public static final String RELIGHT_RELOCK = "relight_relock";
    public static final String CANVAS_FALLBACK = "canvas_fallback";
    public static final String BLACKOUT_FULL = "blackout_full";
    public static final String AWAKE_PANEL = "awake_panel";
    public static final String BATTERY_LIGHT = "battery_light";
    public static final String RESPECT_DND = "respect_dnd";
    public static final String ECO = "eco";
    public static final String COLOR = "color";
    /**
     * Opaque ARGB color (alpha byte 0xFF); color() takes its fallback from SettingsSchema, not
     * from this constant.
     */
    public static final int DEFAULT_COLOR = 0xFF00E5FF;
    public static final String AUTO_COLOR = "auto_color";
    /**
     * Holds every per-app color in one string of "pkg=#AARRGGBB;" entries, parsed by appColor()
     * and rewritten by setAppColor().
     */
    public static final String APP_COLORS = "app_colors";
    /**
     * Current key for visibility; visibility() fills it once from BRIGHTNESS when only that older
     * key is present.
     */
    public static final String AOD_VISIBILITY = "aod_visibility";
    public static final String BRIGHTNESS = "brightness";
    public static final String STROKE_DP = "stroke_dp";
    public static final String TIMEOUT_SEC = "timeout_sec";
    public static final String INTERVAL = "interval";
    public static final String NIGHT = "night";
    /**
     * Older boolean, read only as the migration source in persistentMode().
     */
    public static final String IGNORE_PERSISTENT = "ignore_persistent";
    public static final String FILTER_APPS = "filter_apps";
    public static final String FILTER_MODE = "filter_mode";
    /**
     * String set of sender packages that rememberSeenPackage() fills, up to 400 entries.
     */
    public static final String SEEN_PKGS = "seen_pkgs";

    /**
     * STYLE and ANIM keys store one of the value strings listed under each; the getters return the
     * stored string without checking it against these values.
     */
    public static final String STYLE = "style";
    public static final String STYLE_DOT = "dot";
    public static final String STYLE_EDGE = "edge";
    public static final String STYLE_ICONS = "icons";
    public static final String STYLE_RING = "ring";

    public static final String ANIM = "anim";
    public static final String ANIM_FLASH = "flash";
    public static final String ANIM_PULSE = "pulse";
    public static final String ANIM_ROTATE = "rotate";
    public static final String ANIM_STEADY = "steady";

    public static final String CUTOUT_BOTTOM = "cutout_bottom";
    public static final String CUTOUT_LEFT = "cutout_left";
    public static final String CUTOUT_OFF_X = "cutout_off_x";
    public static final String CUTOUT_OFF_Y = "cutout_off_y";
    public static final String CUTOUT_RES_H = "cutout_res_h";
    public static final String CUTOUT_RES_W = "cutout_res_w";
    public static final String CUTOUT_RIGHT = "cutout_right";
    public static final String CUTOUT_SCALE = "cutout_scale";
    public static final String CUTOUT_TOP = "cutout_top";

    /**
     * ICON_SOURCE and ICON_TINT store the value strings listed under them; iconFromNotification()
     * compares against ICON_SRC_NOTIFICATION.
     */
    public static final String ICON_SOURCE = "icon_source";
    public static final String ICON_SRC_APP = "app";
    public static final String ICON_SRC_NOTIFICATION = "notification";
    public static final String ICON_TINT = "icon_tint";
    public static final String ICON_TINT_BLACK = "black";
    public static final String ICON_TINT_COLOR = "color";
    public static final String ICON_TINT_WHITE = "white";
    public static final String ICON_SIZE_DP = "icon_size_dp";
    public static final String ICON_PLATE = "icon_plate";
    public static final String ICON_CENTER_H = "icon_center_h";
    public static final String ICON_LAST_ROW_CENTER = "icon_last_row_center";
    public static final String ICON_OFFSET_X_DP = "icon_offset_x_dp";
    public static final String ICON_Y_ANCHOR = "icon_y_anchor";
    public static final String ICON_Y_BOTTOM = "bottom";
    public static final String ICON_Y_CAMERA = "camera";
    public static final String ICON_Y_TOP = "top";
    public static final String ICON_OFFSET_Y_DP = "icon_offset_y_dp";
    public static final String ICON_PER_ROW = "icon_per_row";
    public static final String ICON_GAP_DP = "icon_gap_dp";
    public static final String ICON_ROW_GAP_DP = "icon_row_gap_dp";
    public static final String ICON_MAX = "icon_max";
    public static final String ICON_CLIP = "icon_clip";
    public static final String ICON_COUNT = "icon_count";
    public static final String ICON_COUNT_ADD = "icon_count_add";
    public static final String ICON_COUNT_ALWAYS = "icon_count_always";
    public static final String ICON_COUNT_BADGE = "icon_count_badge";
    public static final String ICON_COUNT_SIZE_DP = "icon_count_size_dp";
    public static final String ICON_COUNT_SOURCE = "icon_count_source";
    /**
     * Shares the text "app" with ICON_SRC_APP, but the two are stored under different keys and
     * never compared with each other.
     */
    public static final String ICON_COUNT_SRC_APP = "app";
    public static final String ICON_COUNT_SRC_NOTIFICATIONS = "notifications";

    /**
     * filterSelected() compares FILTER_MODE against the literal "selected", so it matches
     * PICKER_SELECTED only while both strings stay equal.
     */
    public static final String PICKER_ALL = "all";
    public static final String PICKER_SELECTED = "selected";
    public static final String PICKER_UNSELECTED = "unselected";

    public static final String INTERVAL_ON_SEC = "interval_on_sec";
    public static final String INTERVAL_OFF_SEC = "interval_off_sec";
    public static final String SPEED_MS = "speed_ms";
    public static final String NIGHT_START = "night_start";
    public static final String NIGHT_END = "night_end";
    public static final String DOT_X = "dot_x";

    public static final String ICON_SHIFT = "icon_shift";
    public static final String ICON_SHIFT_MIN = "icon_shift_min";

    // Clock — two independently positioned/sized lines (time and date)
    public static final String CLOCK_MODE = "clock_mode";
    /**
     * Possible values stored under CLOCK_MODE; clockMode() returns whatever string is stored.
     */
    public static final String CLOCK_NONE = "none";
    public static final String CLOCK_TIME = "time";
    public static final String CLOCK_DATE = "date";
    public static final String CLOCK_TIME_DATE = "time_date";
    public static final String CLOCK_TIME_SIZE_DP = "clock_time_size_dp";
    public static final String CLOCK_TIME_FONT = "clock_time_font";
    public static final String CLOCK_TIME_ALIGN = "clock_time_align";
    public static final String CLOCK_TIME_OFFSET_DP = "clock_time_offset_dp";
    public static final String CLOCK_DATE_SIZE_DP = "clock_date_size_dp";
    public static final String CLOCK_DATE_FONT = "clock_date_font";
    public static final String CLOCK_DATE_ALIGN = "clock_date_align";
    public static final String CLOCK_DATE_OFFSET_DP = "clock_date_offset_dp";

    /** The app's settings file. */
    public static SharedPreferences get(Context c) {
        // The application context lets callers pass any Context, even a short-lived one; the
        // framework hands back its cached instance for this file name.
        return c.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        // Pattern shared by the simple getters: a fresh read each call, with the stored value
        // winning and the SettingsSchema default used only when the key is absent.
        return get(c).getBoolean(ENABLED,
                SettingsSchema.defBool(ENABLED));
    }

    public static final String ACCESS_SEEN = "access_seen";

    /**
     * Whether the accessibility service has been seen enabled at least
     * once. markAccessSeen records this and arms the automatic restore.
     */
    public static boolean accessSeen(Context c) {
        // Uses a fixed false default rather than SettingsSchema, so the flag reads unset until
        // markAccessSeen writes it.
        return get(c).getBoolean(ACCESS_SEEN, false);
    }

    public static void markAccessSeen(Context c) {
        // The guard limits the write and the log line to the first call; later calls do nothing.
        if (!accessSeen(c)) {
            get(c).edit().putBoolean(ACCESS_SEEN, true).apply();
            Dbg.log("restore", "accessibility seen enabled: automatic restore armed");
        }
    }

    public static boolean aodLight(Context c) {
        return get(c).getBoolean(AOD_LIGHT,
                SettingsSchema.defBool(AOD_LIGHT));
    }

    public static boolean screenOnLight(Context c) {
        return get(c).getBoolean(SCREEN_ON_LIGHT,
                SettingsSchema.defBool(SCREEN_ON_LIGHT));
    }

    public static boolean doubleTapWake(Context c) {
        return get(c).getBoolean(DOUBLE_TAP_WAKE,
                SettingsSchema.defBool(DOUBLE_TAP_WAKE));
    }

    public static boolean clearOnUnlock(Context c) {
        return get(c).getBoolean(CLEAR_ON_UNLOCK,
                SettingsSchema.defBool(CLEAR_ON_UNLOCK));
    }

    public static boolean relightRelock(Context c) {
        return get(c).getBoolean(RELIGHT_RELOCK,
                SettingsSchema.defBool(RELIGHT_RELOCK));
    }

    public static boolean canvasFallback(Context c) {
        return get(c).getBoolean(CANVAS_FALLBACK,
                SettingsSchema.defBool(CANVAS_FALLBACK));
    }

    public static boolean blackoutFull(Context c) {
        return get(c).getBoolean(BLACKOUT_FULL,
                SettingsSchema.defBool(BLACKOUT_FULL));
    }

    /**
     * May return a string outside the STYLE_ values if one was stored; callers must handle unknown
     * styles.
     */
    public static String style(Context c) {
        return get(c).getString(STYLE,
                SettingsSchema.defString(STYLE));
    }

    public static String anim(Context c) {
        return get(c).getString(ANIM,
                SettingsSchema.defString(ANIM));
    }

    public static boolean eco(Context c) {
        return get(c).getBoolean(ECO,
                SettingsSchema.defBool(ECO));
    }

    public static int color(Context c) {
        return get(c).getInt(COLOR,
                SettingsSchema.defInt(COLOR));
    }

    public static boolean autoColor(Context c) {
        return get(c).getBoolean(AUTO_COLOR,
                SettingsSchema.defBool(AUTO_COLOR));
    }

    /**
     * Visibility percentage 0..100. Migrates the older brightness key
     * once, clamped to 0..100.
     */
    public static int visibility(Context c) {
        // Order matters: the current key is checked first, so the migration below runs at most
        // once per file.
        SharedPreferences p = get(c);
        if (p.contains(AOD_VISIBILITY)) {
            return p.getInt(AOD_VISIBILITY,
                    SettingsSchema.defInt(AOD_VISIBILITY));
        }
        // Only the older key exists; its value is carried over and clamped.
        if (p.contains(BRIGHTNESS)) {
            // Clamps into 0..100, for example a stored brightness of 150 becomes 100, -5 becomes 0
            // and 60 stays 60.
            int migrated = Math.max(0, Math.min(100,
                    p.getInt(BRIGHTNESS,
                            SettingsSchema.defInt(AOD_VISIBILITY))));
            // Storing the migrated value makes the next call take the first branch; the BRIGHTNESS
            // key itself is left in place.
            p.edit().putInt(AOD_VISIBILITY, migrated).apply();
            return migrated;
        }
        // Neither key is stored, so the schema default is returned without writing anything.
        return SettingsSchema.defInt(AOD_VISIBILITY);
    }

    public static boolean awakePanel(Context c) {
        return get(c).getBoolean(AWAKE_PANEL,
                SettingsSchema.defBool(AWAKE_PANEL));
    }

    public static int strokeDp(Context c) {
        return get(c).getInt(STROKE_DP,
                SettingsSchema.defInt(STROKE_DP));
    }

    public static int dotX(Context c) {
        return get(c).getInt(DOT_X,
                SettingsSchema.defInt(DOT_X));
    }

    public static String iconSource(Context c) {
        return get(c).getString(ICON_SOURCE,
                SettingsSchema.defString(ICON_SOURCE));
    }

    /**
     * Any other stored value, including an unknown one, gives false.
     */
    public static boolean iconFromNotification(Context c) {
        return ICON_SRC_NOTIFICATION.equals(iconSource(c));
    }

    public static String iconTint(Context c) {
        return get(c).getString(ICON_TINT,
                SettingsSchema.defString(ICON_TINT));
    }

    public static int iconSizeDp(Context c) {
        return get(c).getInt(ICON_SIZE_DP,
                SettingsSchema.defInt(ICON_SIZE_DP));
    }

    public static boolean iconPlate(Context c) {
        return get(c).getBoolean(ICON_PLATE,
                SettingsSchema.defBool(ICON_PLATE));
    }

    public static boolean iconShift(Context c) {
        return get(c).getBoolean(ICON_SHIFT,
                SettingsSchema.defBool(ICON_SHIFT));
    }

    public static int iconShiftMin(Context c) {
        return get(c).getInt(ICON_SHIFT_MIN,
                SettingsSchema.defInt(ICON_SHIFT_MIN));
    }

    public static boolean iconCenterH(Context c) {
        return get(c).getBoolean(ICON_CENTER_H,
                SettingsSchema.defBool(ICON_CENTER_H));
    }

    public static boolean iconLastRowCenter(Context c) {
        return get(c).getBoolean(ICON_LAST_ROW_CENTER,
                SettingsSchema.defBool(ICON_LAST_ROW_CENTER));
    }

    public static int iconOffsetXDp(Context c) {
        return get(c).getInt(ICON_OFFSET_X_DP,
                SettingsSchema.defInt(ICON_OFFSET_X_DP));
    }

    public static String iconYAnchor(Context c) {
        return get(c).getString(ICON_Y_ANCHOR,
                SettingsSchema.defString(ICON_Y_ANCHOR));
    }

    public static int iconOffsetYDp(Context c) {
        return get(c).getInt(ICON_OFFSET_Y_DP,
                SettingsSchema.defInt(ICON_OFFSET_Y_DP));
    }

    public static int iconPerRow(Context c) {
        return get(c).getInt(ICON_PER_ROW,
                SettingsSchema.defInt(ICON_PER_ROW));
    }

    public static int iconGapDp(Context c) {
        return get(c).getInt(ICON_GAP_DP,
                SettingsSchema.defInt(ICON_GAP_DP));
    }

    public static int iconRowGapDp(Context c) {
        return get(c).getInt(ICON_ROW_GAP_DP,
                SettingsSchema.defInt(ICON_ROW_GAP_DP));
    }

    public static int iconMax(Context c) {
        return get(c).getInt(ICON_MAX,
                SettingsSchema.defInt(ICON_MAX));
    }

    public static boolean iconClip(Context c) {
        return get(c).getBoolean(ICON_CLIP,
                SettingsSchema.defBool(ICON_CLIP));
    }

    public static boolean iconCount(Context c) {
        return get(c).getBoolean(ICON_COUNT,
                SettingsSchema.defBool(ICON_COUNT));
    }

    public static boolean iconCountAlways(Context c) {
        return get(c).getBoolean(ICON_COUNT_ALWAYS,
                SettingsSchema.defBool(ICON_COUNT_ALWAYS));
    }

    public static int iconCountSizeDp(Context c) {
        return get(c).getInt(ICON_COUNT_SIZE_DP,
                SettingsSchema.defInt(ICON_COUNT_SIZE_DP));
    }

    public static boolean iconCountBadge(Context c) {
        return get(c).getBoolean(ICON_COUNT_BADGE,
                SettingsSchema.defBool(ICON_COUNT_BADGE));
    }

    public static String iconCountSource(Context c) {
        return get(c).getString(ICON_COUNT_SOURCE,
                SettingsSchema.defString(ICON_COUNT_SOURCE));
    }

    /**
     * True only for the exact "app" value; any other stored string counts as not from the app.
     */
    public static boolean iconCountFromApp(Context c) {
        return ICON_COUNT_SRC_APP.equals(iconCountSource(c));
    }

    public static boolean iconCountAdd(Context c) {
        return get(c).getBoolean(ICON_COUNT_ADD,
                SettingsSchema.defBool(ICON_COUNT_ADD));
    }

    public static String clockMode(Context c) {
        return get(c).getString(CLOCK_MODE,
                SettingsSchema.defString(CLOCK_MODE));
    }

    public static int clockTimeSizeDp(Context c) {
        return get(c).getInt(CLOCK_TIME_SIZE_DP,
                SettingsSchema.defInt(CLOCK_TIME_SIZE_DP));
    }

    public static String clockTimeFont(Context c) {
        return get(c).getString(CLOCK_TIME_FONT,
                SettingsSchema.defString(CLOCK_TIME_FONT));
    }

    public static String clockTimeAlign(Context c) {
        return get(c).getString(CLOCK_TIME_ALIGN,
                SettingsSchema.defString(CLOCK_TIME_ALIGN));
    }

    public static int clockTimeOffsetDp(Context c) {
        return get(c).getInt(CLOCK_TIME_OFFSET_DP,
                SettingsSchema.defInt(CLOCK_TIME_OFFSET_DP));
    }

    public static int clockDateSizeDp(Context c) {
        return get(c).getInt(CLOCK_DATE_SIZE_DP,
                SettingsSchema.defInt(CLOCK_DATE_SIZE_DP));
    }

    public static String clockDateFont(Context c) {
        return get(c).getString(CLOCK_DATE_FONT,
                SettingsSchema.defString(CLOCK_DATE_FONT));
    }

    public static String clockDateAlign(Context c) {
        return get(c).getString(CLOCK_DATE_ALIGN,
                SettingsSchema.defString(CLOCK_DATE_ALIGN));
    }

    public static int clockDateOffsetDp(Context c) {
        return get(c).getInt(CLOCK_DATE_OFFSET_DP,
                SettingsSchema.defInt(CLOCK_DATE_OFFSET_DP));
    }

    /** Removes ONLY the icon layout keys. Does NOT touch the rest. */
    public static void resetIconLayout(Context c) {
        get(c).edit()
                .remove(ICON_CENTER_H)
                .remove(ICON_LAST_ROW_CENTER)
                .remove(ICON_OFFSET_X_DP)
                .remove(ICON_Y_ANCHOR)
                .remove(ICON_OFFSET_Y_DP)
                .remove(ICON_PER_ROW)
                .remove(ICON_GAP_DP)
                .remove(ICON_ROW_GAP_DP)
                .remove(ICON_MAX)
                .remove(ICON_CLIP)
                .apply();
    }

    /**
     * Each int getter returns the stored value unchecked; ranges and units are left to the callers
     * and SettingsSchema.
     */
    public static int timeoutSec(Context c) {
        return get(c).getInt(TIMEOUT_SEC,
                SettingsSchema.defInt(TIMEOUT_SEC));
    }

    public static boolean interval(Context c) {
        return get(c).getBoolean(INTERVAL,
                SettingsSchema.defBool(INTERVAL));
    }

    public static int intervalOnSec(Context c) {
        return get(c).getInt(INTERVAL_ON_SEC,
                SettingsSchema.defInt(INTERVAL_ON_SEC));
    }

    public static int intervalOffSec(Context c) {
        return get(c).getInt(INTERVAL_OFF_SEC,
                SettingsSchema.defInt(INTERVAL_OFF_SEC));
    }

    public static int speedMs(Context c) {
        return get(c).getInt(SPEED_MS,
                SettingsSchema.defInt(SPEED_MS));
    }

    public static boolean night(Context c) {
        return get(c).getBoolean(NIGHT,
                SettingsSchema.defBool(NIGHT));
    }

    /**
     * Night start and end are compared by inNightWindow() against the minutesNow value the caller
     * passes, so they must share its unit.
     */
    public static int nightStart(Context c) {
        return get(c).getInt(NIGHT_START,
                SettingsSchema.defInt(NIGHT_START));
    }

    public static int nightEnd(Context c) {
        return get(c).getInt(NIGHT_END,
                SettingsSchema.defInt(NIGHT_END));
    }

    public static boolean respectDnd(Context c) {
        return get(c).getBoolean(RESPECT_DND,
                SettingsSchema.defBool(RESPECT_DND));
    }

    public static boolean batteryLight(Context c) {
        return get(c).getBoolean(BATTERY_LIGHT,
                SettingsSchema.defBool(BATTERY_LIGHT));
    }

    /**
     * PERSISTENT_MODE holds the policy string, and PERSISTENT_APPS holds the exception packages as
     * a string set.
     */
    public static final String PERSISTENT_MODE = "persistent_mode";
    public static final String PERSISTENT_APPS = "persistent_apps";

    /** Persistent notification mode.
     *  Replaces the old boolean ignore_persistent. When the stored mode
     *  is unset or invalid it is migrated from that boolean (true or
     *  never set -> calls_apps, false -> all) and written back. */
    public static String persistentMode(Context c) {
        SharedPreferences p = get(c);
        String def = SettingsSchema.defString(PERSISTENT_MODE);
        // When the key is absent m is null, which takes the migration path just as an invalid
        // stored value does.
        String m = p.contains(PERSISTENT_MODE) ? p.getString(PERSISTENT_MODE, def) : null;
        // Validity is decided by PersistentPolicy.valid, so a stored value it rejects gets
        // overwritten below.
        if (PersistentPolicy.valid(m)) return m;   // only known values pass
        // Unset/invalid: migrate from the old bool.
        String migrated = p.getBoolean(IGNORE_PERSISTENT, true)
                ? "calls_apps" : "all";
        // The write-back means later calls normally return the stored value directly; with
        // IGNORE_PERSISTENT never set, the result is "calls_apps".
        p.edit().putString(PERSISTENT_MODE, migrated).apply();
        return migrated;
    }

    /** True unless the mode is "all". */
    public static boolean ignorePersistent(Context c) {
        // Goes through persistentMode(), so this call can also perform the one-time migration and
        // write.
        return !"all".equals(persistentMode(c));
    }

    /** Exception apps, seeded with the default dialer on first read. */
    public static Set<String> persistentApps(Context c) {
        SharedPreferences p = get(c);
        // Null here means the key was never written, which is different from an empty stored set.
        Set<String> s = p.getStringSet(PERSISTENT_APPS, null);
        // Copies the set because the set that SharedPreferences returns must not be modified;
        // callers get their own mutable set.
        Set<String> out = new HashSet<>();
        if (s != null) {
            out.addAll(s);
            return out;
        }
        // First read: seed with the default dialer and store the set.
        String dialer = defaultDialer(c);
        if (dialer != null && !dialer.isEmpty()) out.add(dialer);
        // The set is stored even when no dialer was found, so an empty set is saved and seeding
        // never runs again for this file.
        p.edit().putStringSet(PERSISTENT_APPS, new HashSet<>(out)).apply();
        return out;
    }

    /** True = listed exception -> should shine even with a persistent
     *  notification. */
    public static boolean persistentAppListed(Context c, String pkg) {
        // A null package is never listed; any other value triggers a read, and on first use the
        // seeding in persistentApps().
        return pkg != null && persistentApps(c).contains(pkg);
    }

    public static void setPersistentApp(Context c, String pkg, boolean on) {
        // A null or empty package name is ignored, so no blank entry is ever stored.
        if (pkg == null || pkg.isEmpty()) return;
        // This set is already a new copy, so changing it and writing it back hands the editor a
        // distinct instance from the one SharedPreferences holds.
        Set<String> s = persistentApps(c);
        if (on) s.add(pkg); else s.remove(pkg);
        get(c).edit().putStringSet(PERSISTENT_APPS, s).apply();
    }

    /** Default dialer ("call app"), for the exception seed. */
    private static String defaultDialer(Context c) {
        // 1) TelecomManager.
        try {
            // First choice is the telecom default dialer; any exception or empty answer falls
            // through to the intent lookup.
            TelecomManager tm =
                    (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                String pkg = tm.getDefaultDialerPackage();
                if (pkg != null && !pkg.isEmpty()) return pkg;
            }
        } catch (Exception ignored) {}
        // 2) Fallback: resolve the dial intent.
        try {
            // Fallback resolves whatever activity handles ACTION_DIAL and returns its package;
            // null is returned only if both steps fail.
            Intent d = new Intent(Intent.ACTION_DIAL);
            ResolveInfo ri = c.getPackageManager().resolveActivity(
                    d, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) {
                return ri.activityInfo.packageName;
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static final String PICKER_FILTER = "picker_filter";

    public static String pickerFilter(Context c) {
        return get(c).getString(PICKER_FILTER,
                SettingsSchema.defString(PICKER_FILTER));
    }

    /** True when the filter mode is "selected": only listed packages shine. */
    public static boolean filterSelected(Context c) {
        // A FILTER_MODE of "all", "unselected" or any other value returns false, so appAllowed()
        // allows every package.
        return "selected".equals(
                get(c).getString(FILTER_MODE,
                        SettingsSchema.defString(FILTER_MODE)));
    }

    /** Remembers every observed sender package, so known apps show up
     *  in the picker even after the notification is gone. Capped so the
     *  pref doesn't grow unbounded. */
    public static void rememberSeenPackage(Context c, String pkg) {
        // Null or empty names are dropped before any read.
        if (pkg == null || pkg.isEmpty()) return;
        SharedPreferences p = get(c);
        Set<String> had = p.getStringSet(SEEN_PKGS, null);
        // Returns early for a known package, so repeated notifications from one sender cause no
        // write.
        if (had != null && had.contains(pkg)) return; // already known
        Set<String> s = new HashSet<>();
        if (had != null) s.addAll(had);
        // Once 400 packages are stored, new ones are silently not recorded; those already stored
        // stay.
        if (s.size() >= 400) return; // cap
        s.add(pkg);
        p.edit().putStringSet(SEEN_PKGS, s).apply();
    }

    /** Packages known via observed notifications. */
    public static Set<String> seenPackages(Context c) {
        // Returns a copy, empty when nothing has been recorded yet.
        Set<String> s = get(c).getStringSet(SEEN_PKGS, null);
        Set<String> out = new HashSet<>();
        if (s != null) out.addAll(s);
        return out;
    }

    /** Allowed to light up? Everything is allowed unless the filter mode
     *  is "selected"; then only the listed packages are. */
    public static boolean appAllowed(Context c, String pkg) {
        // Outside "selected" mode the package list is not read at all.
        if (!filterSelected(c)) return true;
        SharedPreferences p = get(c);
        // With no FILTER_APPS set stored, the empty default allows no package in "selected" mode.
        return p.getStringSet(FILTER_APPS,
                new HashSet<>()).contains(pkg);
    }

    /** Per-app color, stored as a "pkg=#AARRGGBB;" string. */
    public static int appColor(Context c, String pkg) {
        // Scans the entries in order, for example "a.b=#FF112233;c.d=#80FF0000;" splits into two
        // parts and a lookup of "c.d" parses "#80FF0000".
        SharedPreferences p = get(c);
        String s = p.getString(APP_COLORS,
                SettingsSchema.defString(APP_COLORS));
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // Skips empty parts, such as the one after a trailing ';', and parts with no '=' or
            // with '=' at the start.
            if (eq <= 0) continue;
            if (part.substring(0, eq).equals(pkg)) {
                try {
                    // If a matching entry fails to parse, the loop goes on, so a later valid entry
                    // for the same package can still be used.
                    return Color.parseColor(
                            part.substring(eq + 1));
                } catch (Exception ignored) {}
            }
        }
        // 0 means no color set; a stored fully transparent color cannot be told apart from none,
        // which matches setAppColor() treating 0 as a removal.
        return 0; // none
    }

    /** Sets (color!=0) or removes (color==0) the app color. */
    public static void setAppColor(Context c, String pkg, int color) {
        // Rebuilds the whole string: keeps the well-formed entries of other packages in order,
        // drops every entry for pkg, then appends the new one at the end.
        SharedPreferences p = get(c);
        StringBuilder sb = new StringBuilder();
        String s = p.getString(APP_COLORS,
                SettingsSchema.defString(APP_COLORS));
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // Malformed parts are dropped here as well, so any write also removes them.
            if (eq <= 0) continue;
            if (part.substring(0, eq).equals(pkg)) continue; // old entry for this package
            if (!part.isEmpty()) sb.append(part).append(';');
        }
        if (color != 0) {
            // %08X prints the int's two's-complement bits as eight hex digits, so the alpha is
            // kept, for example 0x80FF0000 becomes "#80FF0000", which Color.parseColor reads back
            // as the same value.
            sb.append(pkg).append('=')
              .append(String.format("#%08X", color)).append(';');
        }
        // Removing the last entry stores an empty string, which appColor() reads as no colors.
        p.edit().putString(APP_COLORS,
                sb.toString()).apply();
    }

    /**
     * Is the given time of day inside the night window? Handles
     * a window across midnight. False when off or when
     * start == end (empty window).
     */
    public static boolean inNightWindow(Context c, int minutesNow) {
        if (!night(c)) return false;
        int s = nightStart(c);
        int e = nightEnd(c);
        // Equal start and end is treated as an empty window, never as the whole day.
        if (s == e) return false;
        // Same-day window with the end excluded, for example start 60 and end 300 gives true for
        // 60 through 299 and false for 300.
        if (s < e) return minutesNow >= s && minutesNow < e;
        // Crosses midnight, for example start 1320 and end 360 gives true for 1400 and for 30 but
        // false for 720.
        return minutesNow >= s || minutesNow < e; // spans midnight
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private Prefs() {}
}
