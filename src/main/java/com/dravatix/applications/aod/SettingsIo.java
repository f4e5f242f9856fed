package com.dravatix.applications.aod;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export/import of all settings as one plain JSON file.
 *
 * The document carries format, version, app, exported, then every setting
 * from SettingsSchema under "settings". Field type codes: 0 = boolean,
 * 1 = int, 2 = string, 3 = string set (written as a sorted JSON array).
 * On import, unknown or type-invalid keys are counted and skipped without
 * failing; keys the file omits are left untouched.
 */
public final class SettingsIo {
    /** Document-format string. */
    public static final String FORMAT = "aod-settings";
    /**
     * Written into every export. Import rejects only a missing or sub-1 version and never compares
     * it with this value, so files with a higher version are read too.
     */
    public static final int VERSION = 3;

    /** Suggested export file name. */
    public static final String FILE_NAME = "aod-settings.json";
    /** MIME type for the export file. */
    public static final String MIME = "application/json";

    private SettingsIo() {}

    /** Outcome of an import. */
    public static final class Result {
        /**
         * Each key under "settings" adds to exactly one counter, except a "brightness" key that
         * sits beside "aod_visibility": it is ignored and counted nowhere.
         */
        public int applied;
        public int skipped;  // wrong value type or rejected value
        public int unknown;  // keys we don't recognize at all
        public String error; // non-null = nothing applied, fatal file/format problem

        public boolean ok() { return error == null; }
    }

    // ---- export ----

    /** Build the JSON document from current device settings. */
    public static String export(Context ctx) throws JSONException {
        SharedPreferences sp = Prefs.get(ctx);

        JSONObject s = new JSONObject();
        for (SettingsSchema.Field f : SettingsSchema.FIELDS) {
            switch (f.type) {
                case 0:
                    // Falling back to the schema default means every field appears in the export,
                    // even one never stored.
                    s.put(f.key, sp.getBoolean(f.key, SettingsSchema.defBool(f.key)));
                    break;
                case 1:
                    // "aod_visibility" is read through Prefs.visibility(); other ints directly.
                    s.put(f.key, "aod_visibility".equals(f.key)
                            ? Prefs.visibility(ctx)
                            : sp.getInt(f.key, SettingsSchema.defInt(f.key)));
                    break;
                case 2:
                    s.put(f.key, sp.getString(f.key, SettingsSchema.defString(f.key)));
                    break;
                case 3:
                    // String set -> JSON array, sorted for a stable, diff-friendly export.
                    java.util.Set<String> set = "persistent_apps".equals(f.key)
                            ? Prefs.persistentApps(ctx)
                            : sp.getStringSet(f.key, new java.util.HashSet<>());
                    JSONArray arr = new JSONArray();
                    for (String pkg : new java.util.TreeSet<>(set)) arr.put(pkg);
                    s.put(f.key, arr);
                    break;
            }
        }

        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        root.put("app", BuildConfig.VERSION_NAME);
        // This is local time with no zone offset. Locale.US keeps the digits ASCII whatever the
        // device locale.
        root.put("exported", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        root.put("settings", s);
        // Indented two spaces per level, and ends with a newline.
        return root.toString(2) + "\n";
    }

    // ---- import ----

    /** Read a UTF-8 text file bounded to 1 MiB so a huge file can't exhaust memory. */
    public static String readUtf8(File f) throws Exception {
        final long MAX = 1024 * 1024L; // 1 MiB, generous for a settings document
        // This is only an early reject. The read loop below enforces the same bound in case the
        // file grows after this check.
        if (f.length() > MAX) throw new Exception("file too large");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX) throw new Exception("file too large");
                out.write(buf, 0, n);
            }
        }
        // Invalid UTF-8 sequences are replaced with U+FFFD, not rejected.
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Apply a settings document (JSON text) to device settings. A fatal format
     * problem applies nothing. */
    public static Result apply(Context ctx, String json) {
        Result r = new Result();
        JSONObject root;
        try {
            // Catching Exception rather than JSONException turns any parse failure into an error
            // result.
            root = new JSONObject(json);
        } catch (Exception e) {
            r.error = "not a JSON settings file";
            return r;
        }

        // Validate the envelope before touching anything.
        if (!FORMAT.equals(root.optString("format"))) {
            r.error = "not an AoD settings file";
            return r;
        }
        // A missing or non-numeric "version" reads as 0 and is rejected.
        if (root.optInt("version", 0) < 1) {
            r.error = "the file has no settings version";
            return r;
        }
        JSONObject s = root.optJSONObject("settings");
        if (s == null) {
            r.error = "the file contains no settings";
            return r;
        }

        SharedPreferences sp = Prefs.get(ctx);
        // All writes go through this one editor and are committed once at the end. Every envelope
        // check above returns before this, so a rejected file writes nothing.
        SharedPreferences.Editor ed = sp.edit();

        // Legacy key: "brightness" is honored as "aod_visibility" only when the
        // file carries no "aod_visibility" itself.
        if (!s.has("aod_visibility") && s.has("brightness")) {
            try {
                // A non-numeric legacy value throws and is counted as skipped. An out-of-range
                // value is clamped to the aod_visibility range.
                int b = SettingsSchema.clamp(SettingsSchema.find("aod_visibility"), s.getInt("brightness"));
                ed.putInt("aod_visibility", b);
                r.applied++;
            } catch (Exception ignored) {
                r.skipped++;
            }
        }

        for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String key = it.next();
            // "brightness" was handled above; never count it as unknown.
            if ("brightness".equals(key)) continue;
            SettingsSchema.Field f = SettingsSchema.find(key);
            if (f == null) {
                r.unknown++;
                continue;
            }
            try {
                switch (f.type) {
                    case 0: ed.putBoolean(key, s.getBoolean(key)); break;
                    case 1: ed.putInt(key, SettingsSchema.clamp(f, s.getInt(key))); break;
                    case 2: {
                        String val = s.getString(key);
                        // The continue bypasses the applied++ below, so a rejected value counts
                        // only as skipped.
                        if (!SettingsSchema.accepts(f, val)) { r.skipped++; continue; }
                        ed.putString(key, val);
                        break;
                    }
                    case 3: {
                        // JSON array -> string set; keep only non-empty entries.
                        JSONArray arr = s.getJSONArray(key);
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < arr.length(); i++) {
                            String pkg = arr.optString(i, null);
                            if (pkg != null && !pkg.isEmpty()) set.add(pkg);
                        }
                        // The file's set replaces the stored set entirely. An empty array clears
                        // it.
                        ed.putStringSet(key, set);
                        break;
                    }
                    // Type codes outside 0..3 are skipped, not treated as unknown keys.
                    default: r.skipped++; continue;
                }
                r.applied++;
            } catch (Exception e) {
                r.skipped++; // value present but wrong type for this key
            }
            // keys absent from the file are deliberately NOT touched -> keep current/default
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        ed.apply();
        Dbg.log("settings", "import: applied=" + r.applied + " skipped=" + r.skipped + " unknown=" + r.unknown);
        return r;
    }
}
