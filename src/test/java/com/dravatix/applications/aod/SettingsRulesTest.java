/*
 * Checks the preference readers that migrate old keys, the night window, the per-app colour list
 * and the schema that clamps values and drives settings import, all through the shared store.
 * Several tests write a key and then read it back through Prefs, so each check depends on the
 * writes before it.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings rules that the screen, the import and the services rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = Prefs.get(app);
    }

    @Test
    public void persistentModeMigratesFromTheOldSwitch()
    {
        // The old switch set to false reads as mode all, is written back under the new key, and
        // the old reader then agrees with it.
        prefs.edit().putBoolean("ignore_persistent", false).apply();
        assertEquals("all", Prefs.persistentMode(app));
        assertEquals("all", prefs.getString("persistent_mode", null));
        assertFalse(Prefs.ignorePersistent(app));
        prefs.edit().clear().putString("persistent_mode", "bogus").apply();
        // An invalid stored mode reads as calls_apps.
        assertEquals("calls_apps", Prefs.persistentMode(app));
        prefs.edit().putString("persistent_mode", "none").apply();
        assertEquals("none", Prefs.persistentMode(app));
    }

    @Test
    public void visibilityMigratesFromBrightnessOnce()
    {
        assertEquals(SettingsSchema.defInt("aod_visibility"), Prefs.visibility(app));
        // Reading the default does not store it.
        assertFalse(prefs.contains("aod_visibility"));
        prefs.edit().putInt("brightness", 150).apply();
        // Brightness 150 reads as 100; later brightness changes are ignored, so the migration
        // happens only once.
        assertEquals(100, Prefs.visibility(app));
        prefs.edit().putInt("brightness", 20).apply();
        assertEquals(100, Prefs.visibility(app));
    }

    @Test
    public void nightWindowSpansMidnight()
    {
        // A start above the end makes the window wrap: values from the start upward or below the
        // end are inside.
        prefs.edit().putBoolean("night", true).putInt("night_start", 1320).putInt("night_end", 420).apply();
        assertTrue(Prefs.inNightWindow(app, 1410));
        assertTrue(Prefs.inNightWindow(app, 180));
        // The end itself is outside, while the start is inside.
        assertFalse(Prefs.inNightWindow(app, 420));
        assertFalse(Prefs.inNightWindow(app, 720));
        prefs.edit().putInt("night_start", 600).putInt("night_end", 900).apply();
        assertTrue(Prefs.inNightWindow(app, 600));
        assertFalse(Prefs.inNightWindow(app, 1410));
        prefs.edit().putInt("night_end", 600).apply();
        // Equal start and end give an empty window.
        assertFalse(Prefs.inNightWindow(app, 600));
        prefs.edit().putBoolean("night", false).putInt("night_end", 900).apply();
        assertFalse(Prefs.inNightWindow(app, 700));
    }

    @Test
    public void appColorsAreSetReplacedAndRemoved()
    {
        // Entries with no key or no '=' are dropped when the list is read.
        prefs.edit().putString("app_colors", "junk;=#FF000000;b=#FF00FF00;").apply();
        assertEquals(0xFF00FF00, Prefs.appColor(app, "b"));
        Prefs.setAppColor(app, "a", 0xFF112233);
        Prefs.setAppColor(app, "a", 0xFF445566);
        assertEquals(0xFF445566, Prefs.appColor(app, "a"));
        // Setting a key again replaces its entry, new keys go at the end, and the rewritten string
        // keeps only valid entries.
        assertEquals("b=#FF00FF00;a=#FF445566;", prefs.getString("app_colors", null));
        // Colour 0 removes the entry; a missing app reads as 0.
        Prefs.setAppColor(app, "a", 0);
        assertEquals(0, Prefs.appColor(app, "a"));
        assertEquals(0xFF00FF00, Prefs.appColor(app, "b"));
    }

    @Test
    public void schemaClampsAcceptsAndImportCounts()
    {
        // The old brightness key has no schema entry of its own.
        assertNull(SettingsSchema.find("brightness"));
        assertEquals(120, SettingsSchema.clamp(SettingsSchema.find("interval_on_sec"), 500));
        assertTrue(SettingsSchema.accepts(SettingsSchema.find("app_colors"), "x=#FF000000;"));
        assertFalse(SettingsSchema.accepts(SettingsSchema.find("style"), "spiral"));
        SettingsIo.Result r = SettingsIo.apply(app, "{\"format\":\"aod-settings\",\"version\":9,\"settings\":{"
                + "\"brightness\":300,\"cutout_off_x\":-500,\"eco\":\"yes\",\"filter_apps\":[\"a\",\"\"],\"nope\":1}}");
        // Applied are brightness (as visibility 100), the offset clamped to −100 and the app
        // filter without its empty name; the text "yes" for a boolean is skipped and "nope" is
        // unknown.
        assertEquals(3, r.applied);
        assertEquals(1, r.skipped);
        assertEquals(1, r.unknown);
        assertEquals(100, prefs.getInt("aod_visibility", 0));
        assertEquals(-100, prefs.getInt("cutout_off_x", 0));
        assertEquals(java.util.Set.of("a"), prefs.getStringSet("filter_apps", null));
    }
}
