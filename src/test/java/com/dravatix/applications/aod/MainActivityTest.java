/*
 * Tests for MainActivity's settings screen under Robolectric. Each test puts preferences,
 * installed apps or notificationobserver.latest in place, starts a fresh activity through start(),
 * then drives its views and checks stored preferences, view state, dialogs, toasts, started
 * activities and broadcasts. setUp resets the static latest list, so the notification strip never
 * starts with items from an earlier test. Broadcast checks go through sent, which only counts
 * intents addressed to the app's own package.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The same preference store the activity reads and writes, so tests can seed values and
        // check what it saved.
        prefs = Prefs.get(app);
        // latest is static, so it is cleared here before every test.
        notificationobserver.latest = new ArrayList<>();
    }

    private ActivityController<MainActivity> start()
    {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static NotificationItem item(String pkg, boolean battery)
    {
        NotificationItem i = new NotificationItem();
        i.pkg = pkg;
        // Gives each item a key of the form "pkg|1", enough for the strip to tell items apart.
        i.key = pkg + "|1";
        i.batteryEvent = battery;
        return i;
    }

    private boolean sent(String action)
    {
        for (Intent i : shadowOf(app).getBroadcastIntents())
        {
            // Both the action and an explicit target package of this app must match; the same
            // action sent without a package is not counted.
            if (action.equals(i.getAction()) && app.getPackageName().equals(i.getPackage())) return true;
        }
        return false;
    }

    private static View byText(View root, String text)
    {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns the first view whose text or content description matches; with no match get(0)
        // throws and the test fails.
        return out.get(0);
    }

    private static void idle()
    {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsStoredValuesDefaultsStatusAndStrip()
    {
        // Stored before start(), so the activity reads these values when it is created.
        prefs.edit().putString("style", "edge").putInt("aod_visibility", 40).putBoolean("enabled", false)
             .putInt("timeout_sec", 1000).apply();
        LightHost.install("com.example.mail", "Mail", 0xFF336699);
        notificationobserver.latest = new ArrayList<>(List.of(item("com.example.mail", false), item("aod.battery.low", true)));
        MainActivity a = start().get();
        assertEquals(SettingsSchema.defBool("eco"), ((SwitchCompat) a.findViewById(R.id.sw_eco)).isChecked());
        assertFalse(((SwitchCompat) a.findViewById(R.id.sw_enabled)).isChecked());
        // The stored style "edge" is expected at position 1 of the style spinner.
        assertEquals(1, ((Spinner) a.findViewById(R.id.sp_style)).getSelectedItemPosition());
        assertEquals(40, ((SeekBar) a.findViewById(R.id.sb_visibility)).getProgress());
        // The stroke bar's progress is the dp value minus 2, so progress 0 stands for 2 dp.
        assertEquals(SettingsSchema.defInt("stroke_dp") - 2, ((SeekBar) a.findViewById(R.id.sb_stroke)).getProgress());
        // 1000 s snaps to the 900 s step, which is stored.
        assertEquals(4, ((SeekBar) a.findViewById(R.id.sb_timeout)).getProgress());
        assertEquals(900, prefs.getInt("timeout_sec", 0));
        // Every section header has to exist in the layout.
        for (int id : new int[]{R.id.hdr_basics, R.id.hdr_look, R.id.hdr_time, R.id.hdr_icons, R.id.hdr_icon_pos,
                R.id.hdr_icon_count, R.id.hdr_clock, R.id.hdr_when, R.id.hdr_cutout, R.id.hdr_backup, R.id.hdr_advanced})
        {
            assertNotNull(a.findViewById(id));
        }

        Spanned status = (Spanned) ((TextView) a.findViewById(R.id.status_text)).getText();
        ForegroundColorSpan[] spans = status.getSpans(0, status.length(), ForegroundColorSpan.class);
        // The status line is expected to carry three coloured parts, the first in the bad colour.
        assertEquals(3, spans.length);
        assertEquals(ContextCompat.getColor(a, R.color.hc_bad), spans[0].getForegroundColor());

        RecyclerView strip = a.findViewById(R.id.recyclerView);
        // Of the two preloaded items only one is shown, so the battery item is left out of the
        // strip.
        assertEquals(1, strip.getAdapter().getItemCount());
        Intent items = new Intent(notificationobserver.ACTION_ITEMS).setPackage(a.getPackageName());
        items.putParcelableArrayListExtra("items", new ArrayList<>(List.of(item("com.example.mail", false), item("com.example.chat", false))));
        // An ACTION_ITEMS broadcast with an "items" list replaces what the strip shows: two app
        // items give a count of 2.
        a.sendBroadcast(items);
        idle();
        assertEquals(2, strip.getAdapter().getItemCount());
    }

    @Test
    public void changesAreStoredAndFiltersReevaluate()
    {
        MainActivity a = start().get();
        a.findViewById(R.id.sw_eco).performClick();
        assertTrue(prefs.getBoolean("eco", false));

        SeekBar speed = a.findViewById(R.id.sb_speed);
        // The listener is called directly with fromUser true; progress 9 is expected to store 1200
        // ms.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 9, true);
        assertEquals(1200, prefs.getInt("speed_ms", 0));
        SeekBar size = a.findViewById(R.id.sb_icon_size);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 0, true);
        assertEquals(IconSize.dp(0), prefs.getInt("icon_size_dp", 0));

        ((Spinner) a.findViewById(R.id.sp_clock_mode)).setSelection(2);
        idle();
        assertEquals("time_date", prefs.getString("clock_mode", null));

        EditText on = a.findViewById(R.id.et_interval_on);
        on.setText("500");
        // The field is only saved when it loses focus; 500 is stored as 120.
        on.getOnFocusChangeListener().onFocusChange(on, false);
        assertEquals(120, prefs.getInt("interval_on_sec", 0));
        // Text that is not a number leaves the stored 120 untouched, and the field is expected to
        // read "4" afterwards.
        on.setText("abc");
        on.getOnFocusChangeListener().onFocusChange(on, false);
        assertEquals("4", on.getText().toString());
        assertEquals(120, prefs.getInt("interval_on_sec", 0));

        // Cleared so that sent only sees broadcasts caused by the edits below.
        shadowOf(app).clearBroadcastIntents();
        EditText end = a.findViewById(R.id.et_night_end);
        // "25:00" is held to the last minute of the day: 1439 minutes, shown back as "23:59".
        end.setText("25:00");
        end.getOnFocusChangeListener().onFocusChange(end, false);
        assertEquals(1439, prefs.getInt("night_end", 0));
        assertEquals("23:59", end.getText().toString());
        EditText start = a.findViewById(R.id.et_night_start);
        // A bare hour "7" is read as 7:00, that is 7 × 60 = 420 minutes; a night-time edit also
        // sends ACTION_REEVAL.
        start.setText("7");
        start.getOnFocusChangeListener().onFocusChange(start, false);
        assertEquals(420, prefs.getInt("night_start", 0));
        assertTrue(sent(notificationobserver.ACTION_REEVAL));

        shadowOf(app).clearBroadcastIntents();
        ((Spinner) a.findViewById(R.id.sp_filter)).setSelection(1);
        idle();
        assertEquals("selected", prefs.getString("filter_mode", null));
        assertTrue(sent(notificationobserver.ACTION_REEVAL));

        View apps = a.findViewById(R.id.btn_persistent_apps);
        // The persistent-apps button shows in the starting mode and is hidden once the mode
        // becomes "calls".
        assertEquals(View.VISIBLE, apps.getVisibility());
        shadowOf(app).clearBroadcastIntents();
        ((Spinner) a.findViewById(R.id.sp_persistent_mode)).setSelection(1);
        idle();
        assertEquals("calls", prefs.getString("persistent_mode", null));
        assertEquals(View.GONE, apps.getVisibility());
        assertTrue(sent(notificationobserver.ACTION_REEVAL));
    }

    @Test
    public void sectionsFoldAndSearchFilters()
    {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // Basics starts open and Look folded; opening Look is expected to survive recreate().
        assertEquals(View.VISIBLE, a.findViewById(R.id.body_basics).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.body_look).getVisibility());
        a.findViewById(R.id.hdr_look).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.body_look).getVisibility());
        c.recreate();
        a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.body_look).getVisibility());

        EditText search = a.findViewById(R.id.et_settings_search);
        // Matching ignores case and the double space. The header block and non-matching section
        // headers are hidden, the When section opens, its count (third child of the header) reads
        // "1 setting", and the night-start row, which does not match, is hidden.
        search.setText("NIGHT  end");
        assertEquals(View.GONE, a.findViewById(R.id.header_block).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.body_when).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.hdr_look).getVisibility());
        TextView count = (TextView) ((ViewGroup) a.findViewById(R.id.hdr_when)).getChildAt(2);
        assertEquals("1 setting", count.getText().toString());
        assertEquals(View.GONE, ((View) a.findViewById(R.id.et_night_start).getParent()).getVisibility());

        // A matching section title keeps its whole section.
        search.setText("clock");
        // Here the Clock title matches, so all 9 of its settings count.
        count = (TextView) ((ViewGroup) a.findViewById(R.id.hdr_clock)).getChildAt(2);
        assertEquals("9 settings", count.getText().toString());

        search.setText("zzzz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_no_match).getVisibility());
        // Clearing the search brings back the header block and the fold state from before the
        // search: When folded again, Look still open.
        a.findViewById(R.id.btn_settings_search_clear).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.txt_no_match).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.header_block).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.body_when).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.body_look).getVisibility());
    }

    @Test
    public void permissionButtonsPromptAndAutoEnable()
    {
        MainActivity a = start().get();
        // On a fresh start a dialog asks for notification listener access; its positive button
        // opens the listener settings screen.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.notification_listener_service),
                     ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                     shadowOf(a).getNextStartedActivity().getAction());

        a.findViewById(R.id.btn_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_battery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Once battery optimisation is ignored, the same button only shows an "on" toast.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        a.findViewById(R.id.btn_battery).performClick();
        assertEquals(a.getString(R.string.on), ShadowToast.getTextOfLatestToast());
        // Without WRITE_SECURE_SETTINGS the auto-enable button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_auto_enable).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Svc");
        // A new activity is started so the button's visibility is worked out again with the
        // permission granted.
        a = start().get();
        Button auto = a.findViewById(R.id.btn_auto_enable);
        assertEquals(View.VISIBLE, auto.getVisibility());
        auto.performClick();
        // Auto-enable appends the overlay service's component to the existing list, joined with
        // ':'.
        assertEquals("other/.Svc:com.dravatix.applications.aod/com.dravatix.applications.aod.overlayservice",
                     Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void accessRestoreRunsAtStartOnlyAfterConsent()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Svc");
        // With the permission granted but access not yet marked as seen, starting leaves the
        // enabled-services list as it was.
        start();
        assertEquals("other/.Svc", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        Prefs.markAccessSeen(app);
        // After markAccessSeen, a start appends the overlay service by itself.
        start();
        assertTrue(AccessRestore.isEnabled(app));
        assertTrue(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                           .startsWith("other/.Svc:"));
    }

    @Test
    public void coloursFromPresetRowAndStripLongPress()
    {
        LightHost.install("com.example.mail", "Mail", 0xFF336699);
        notificationobserver.latest = new ArrayList<>(List.of(item("com.example.mail", false)));
        MainActivity a = start().get();
        ViewGroup row = a.findViewById(R.id.color_row);
        // Tapping the second swatch of the preset row stores PRESET_COLORS[1] as the global
        // colour.
        row.getChildAt(1).performClick();
        assertEquals(ColorDialogs.PRESET_COLORS[1], prefs.getInt("color", 0));

        RecyclerView strip = a.findViewById(R.id.recyclerView);
        // Measure and layout make the RecyclerView create its child views, so there is a child to
        // long-press.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        shadowOf(app).clearBroadcastIntents();
        strip.getChildAt(0).performLongClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dlg_app_color, "Mail"),
                     ((TextView) dlg.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Choosing red in the per-app dialog stores PRESET_COLORS[2] for that app and asks the
        // observer to re-evaluate.
        byText(dlg.getWindow().getDecorView(), a.getString(R.string.color_red)).performClick();
        assertEquals(ColorDialogs.PRESET_COLORS[2], Prefs.appColor(a, "com.example.mail"));
        assertTrue(sent(notificationobserver.ACTION_REEVAL));

        strip.getChildAt(0).performLongClick();
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // "Auto" removes the per-app colour, which then reads back as 0.
        byText(dlg.getWindow().getDecorView(), a.getString(R.string.color_auto)).performClick();
        assertEquals(0, Prefs.appColor(a, "com.example.mail"));
    }

    @Test
    public void testHideResetCutoutAndLogButtons()
    {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // The colour is changed after the activity has started, so the test broadcast must read
        // the stored value at click time.
        prefs.edit().putInt("color", 0xFF123456).apply();
        shadowOf(app).clearBroadcastIntents();
        a.findViewById(R.id.btn_test).performClick();
        // The test broadcast is expected to be the first intent sent after the clear.
        Intent test = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(notificationobserver.ACTION_TEST, test.getAction());
        assertEquals(0xFF123456, test.getIntExtra("color", 0));
        a.findViewById(R.id.btn_hide).performClick();
        assertTrue(sent(notificationobserver.ACTION_HIDE));

        // Icon reset removes the icon-position keys such as icon_per_row and icon_clip but keeps
        // stroke_dp; the screen then shows the defaults again.
        prefs.edit().putInt("icon_per_row", 5).putBoolean("icon_clip", false).putInt("stroke_dp", 9).apply();
        a.findViewById(R.id.btn_icon_reset).performClick();
        idle();
        assertEquals(a.getString(R.string.icon_pos_reset), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("icon_per_row"));
        assertEquals(9, prefs.getInt("stroke_dp", 0));
        a = c.get();
        assertEquals(SettingsSchema.defInt("icon_per_row"), ((SeekBar) a.findViewById(R.id.sb_icon_per_row)).getProgress());
        assertTrue(((SwitchCompat) a.findViewById(R.id.sw_icon_clip)).isChecked());

        a.findViewById(R.id.btn_detect_cutout).performClick();
        // The default Robolectric display has no cutout, so detection reports none.
        assertEquals(a.getString(R.string.cutout_none), ShadowToast.getTextOfLatestToast());

        Button log = a.findViewById(R.id.btn_toggle_log);
        // The log button toggles the debug text and swaps its own label.
        log.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.debug_text).getVisibility());
        assertEquals(a.getString(R.string.log_hide), log.getText().toString());
        log.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.debug_text).getVisibility());
    }
}
