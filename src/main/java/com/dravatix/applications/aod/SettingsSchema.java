/*
 * Holds the list of setting descriptors, with helpers that look them up, read their defaults and
 * check values against them. Each Field comes from one of four factories that fix its type code:
 * bool, num, text or set. Every lookup scans FIELDS by key in table order, so the first entry with
 * a key wins.
 */
package com.dravatix.applications.aod;

/**
 * The one table of settings: key, type, default and allowed range or values. Prefs, the
 * settings screen and SettingsIo read their defaults and limits from here.
 *
 * Type codes, as SettingsIo documents: 0 = boolean, 1 = int, 2 = string, 3 = string set.
 */
public final class SettingsSchema
{
    /**
     * Describes one setting. min and max only matter for int fields and values only for string
     * fields. def is a Boolean, Integer or String matching the type, and null for string sets.
     */
    public static final class Field
    {
        public final String key;
        public final int type;
        final Object def;
        final int min;
        final int max;
        /** Allowed values of a string field; null accepts any text. */
        final String[] values;

        Field(String key, int type, Object def, int min, int max, String[] values)
        {
            this.key = key;
            this.type = type;
            this.def = def;
            this.min = min;
            this.max = max;
            this.values = values;
        }
    }

    private static Field bool(String key, boolean def)
    {
        return new Field(key, 0, def, 0, 0, null);
    }

    private static Field num(String key, int def, int min, int max)
    {
        return new Field(key, 1, def, min, max, null);
    }

    /**
     * An empty values list becomes null, so text("app_colors", "") accepts any text. Listing
     * values limits the field to exactly those strings.
     */
    private static Field text(String key, String def, String... values)
    {
        return new Field(key, 2, def, 0, 0, values.length == 0 ? null : values);
    }

    /**
     * String-set fields have no default and no limits; defInt and defString give 0 and null for
     * them.
     */
    private static Field set(String key)
    {
        return new Field(key, 3, null, 0, 0, null);
    }

    /**
     * Both the time and the date font fields use this list, so they accept the same names.
     */
    private static final String[] FONTS = {"normal", "light", "medium", "condensed", "serif", "monospace"};
    private static final String[] ALIGNS = {"left", "center", "right"};

    /**
     * Keys must stay unique because find returns the first match. The timeout, icon size and
     * shift-minute ranges take the first and last entries of their step tables, so editing those
     * tables moves the limits. color spans the whole int range, so clamp never changes it.
     */
    public static final Field[] FIELDS = {
        bool("enabled", true),
        bool("aod_light", true),
        bool("screen_on_light", true),
        bool("double_tap_wake", true),
        bool("clear_on_unlock", false),
        bool("relight_relock", false),
        bool("canvas_fallback", false),
        bool("blackout_full", true),
        bool("awake_panel", false),
        bool("eco", false),
        bool("auto_color", false),
        bool("battery_light", false),
        bool("respect_dnd", true),
        bool("interval", false),
        bool("night", false),
        bool("icon_plate", false),
        bool("icon_shift", true),
        bool("icon_center_h", true),
        bool("icon_last_row_center", true),
        bool("icon_clip", true),
        bool("icon_count", true),
        bool("icon_count_always", false),
        bool("icon_count_badge", false),
        bool("icon_count_add", false),
        num("color", Prefs.DEFAULT_COLOR, Integer.MIN_VALUE, Integer.MAX_VALUE),
        num("aod_visibility", 100, 0, 100),
        num("stroke_dp", 4, 2, 20),
        num("speed_ms", 1600, 300, 3000),
        num("dot_x", 50, 0, 100),
        num("timeout_sec", 600, LightDuration.STEPS_SEC[0], LightDuration.STEPS_SEC[LightDuration.count() - 1]),
        num("interval_on_sec", 4, 1, 120),
        num("interval_off_sec", 6, 1, 120),
        num("night_start", 1380, 0, 1439),
        num("night_end", 420, 0, 1439),
        num("icon_size_dp", 24, IconSize.STEPS_DP[0], IconSize.STEPS_DP[IconSize.count() - 1]),
        num("icon_shift_min", 2, ShiftMinutes.STEPS_MIN[0], ShiftMinutes.STEPS_MIN[ShiftMinutes.count() - 1]),
        num("icon_offset_x_dp", 0, -200, 200),
        num("icon_offset_y_dp", 0, 0, 400),
        num("icon_per_row", 0, 0, 12),
        num("icon_gap_dp", 8, 0, 48),
        num("icon_row_gap_dp", 8, 0, 48),
        num("icon_max", 12, 1, 30),
        num("icon_count_size_dp", 12, 10, 40),
        num("clock_time_size_dp", 28, 8, 96),
        num("clock_time_offset_dp", 16, 0, 200),
        num("clock_date_size_dp", 16, 8, 48),
        num("clock_date_offset_dp", 6, 0, 100),
        // A negative cutout rect means "not detected"; CutoutLocator then uses its fallback.
        num("cutout_left", -1, -1, 100000),
        num("cutout_top", -1, -1, 100000),
        num("cutout_right", -1, -1, 100000),
        num("cutout_bottom", -1, -1, 100000),
        num("cutout_res_w", 0, 0, 100000),
        num("cutout_res_h", 0, 0, 100000),
        num("cutout_off_x", 0, -100, 100),
        num("cutout_off_y", 0, -100, 100),
        num("cutout_scale", 100, 50, 300),
        text("style", "ring", "ring", "edge", "dot", "icons"),
        text("anim", "pulse", "pulse", "rotate", "flash", "steady"),
        text("filter_mode", "all", "all", "selected"),
        text("app_colors", ""),
        text("icon_source", "app", "app", "notification"),
        text("icon_tint", "color", "color", "white", "black"),
        text("icon_y_anchor", "camera", "camera", "top", "bottom"),
        text("icon_count_source", "notifications", "notifications", "app"),
        text("clock_mode", "none", "none", "time", "time_date", "date"),
        text("clock_time_font", "normal", FONTS),
        text("clock_time_align", "center", ALIGNS),
        text("clock_date_font", "normal", FONTS),
        text("clock_date_align", "center", ALIGNS),
        text("persistent_mode", PersistentPolicy.CALLS_APPS, PersistentPolicy.MODES),
        text("picker_filter", "all", "all", "selected", "unselected"),
        set("filter_apps"),
        set("persistent_apps"),
    };

    private SettingsSchema() {}

    /** The field of {@code key}; null for an unknown key. */
    public static Field find(String key)
    {
        // Scans the fields in table order on every call.
        for (Field f : FIELDS)
        {
            if (f.key.equals(key)) return f;
        }
        return null;
    }

    public static boolean defBool(String key)
    {
        Field f = find(key);
        // An unknown key or a field of another type gives false instead of a cast failure. For
        // example, "enabled" gives true and "eco" gives false.
        return f != null && f.type == 0 && (Boolean) f.def;
    }

    public static int defInt(String key)
    {
        Field f = find(key);
        // The type is checked before the cast, so asking for the int default of a boolean key
        // returns 0 rather than throwing.
        return f != null && f.type == 1 ? (Integer) f.def : 0;
    }

    public static String defString(String key)
    {
        Field f = find(key);
        // Null for unknown keys and for non-string fields, string sets included.
        return f != null && f.type == 2 ? (String) f.def : null;
    }

    /** {@code value} moved into the field's range. */
    public static int clamp(Field f, int value)
    {
        // For aod_visibility (0 to 100), 150 becomes min(100, 150) = 100, and -5 becomes max(0,
        // -5) = 0.
        return Math.max(f.min, Math.min(f.max, value));
    }

    /** Whether a string field takes {@code value}: one of its values, or any text when it lists none. */
    public static boolean accepts(Field f, String value)
    {
        // Null is refused even by free-text fields. For style, "edge" passes and "spin" fails,
        // while app_colors takes any non-null text.
        if (value == null) return false;
        if (f.values == null) return true;
        for (String v : f.values)
        {
            if (v.equals(value)) return true;
        }
        return false;
    }
}
