/*
 * Drives AppPickerActivity under Robolectric against a package manager seeded with a few launcher
 * entries. The tests check the listed rows, the selection stored in prefs, search, the filter
 * spinner, the bulk buttons, per-app colors and the persistent mode. The helpers open the
 * activity, wait for its loading spinner to go, then force a layout of the RecyclerView so its
 * children can be read back as label strings.
 */
package com.dravatix.applications.aod;

import static com.dravatix.applications.aod.LightHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = Prefs.get(app);
        // com.a is registered twice with the same label. The app's own package is also added,
        // along with a package known only through rememberSeenPackage.
        launcher("com.z", "Zeta");
        launcher("com.a", "alpha");
        launcher("com.a", "alpha");
        launcher("com.example.mail", "Mail");
        launcher(app.getPackageName(), "AoD");
        Prefs.rememberSeenPackage(app, "com.seen.only");
    }

    private void launcher(String pkg, String label)
    {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        // The activity name varies with label length, so the entries are distinct components; the
        // two com.a entries both become "com.a.Main5".
        ri.activityInfo.name = pkg + ".Main" + label.length();
        ri.nonLocalizedLabel = label;
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    private ActivityController<AppPickerActivity> open(Intent intent) throws Exception
    {
        ActivityController<AppPickerActivity> c = Robolectric.buildActivity(AppPickerActivity.class, intent).setup();
        // Polls up to 100 times at 20 ms, about two seconds, until the progress view hides. The
        // main looper runs on each pass so the posted load result lands.
        for (int i = 0; i < 100 && c.get().findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++)
        {
            Thread.sleep(20);
            idle(0);
        }
        return c;
    }

    private static List<String> rows(AppPickerActivity a) throws Exception
    {
        // The adapter works out each change on its own thread, then posts it to the main thread.
        for (int i = 0; i < 10; i++)
        {
            Thread.sleep(20);
            idle(0);
        }
        RecyclerView list = a.findViewById(R.id.app_list);
        // A fixed 1080 by 4000 layout is tall enough for the few rows these tests create, so every
        // row is bound as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return out;
    }

    private static View row(AppPickerActivity a, String label) throws Exception
    {
        List<String> names = rows(a);
        // indexOf gives -1 for an absent label and getChildAt(-1) returns null, so a missing row
        // fails at the caller's click.
        return ((RecyclerView) a.findViewById(R.id.app_list)).getChildAt(names.indexOf(label));
    }

    private static String count(AppPickerActivity a)
    {
        return ((TextView) a.findViewById(R.id.txt_count)).getText().toString();
    }

    @Test
    public void filterListSearchTogglesAndBulkActions() throws Exception
    {
        ActivityController<AppPickerActivity> c = open(new Intent(app, AppPickerActivity.class));
        AppPickerActivity a = c.get();
        // Rows sort by label ignoring case. com.a appears once, the app itself is left out, and
        // the seen-only package shows under its package name.
        assertEquals(List.of("alpha", "com.seen.only", "Mail", "Zeta"), rows(a));

        // A tap toggles the package into filter_apps; the counter reads selected of listed.
        row(a, "Mail").performClick();
        assertEquals(Set.of("com.example.mail"), prefs.getStringSet("filter_apps", null));
        assertEquals("1 of 4", count(a));

        EditText search = a.findViewById(R.id.et_search);
        // Search ignores case and also matches package names, as "com.z" finding Zeta shows.
        search.setText("MAIL");
        idle(200);
        assertEquals(List.of("Mail"), rows(a));
        search.setText("com.z");
        idle(200);
        assertEquals(List.of("Zeta"), rows(a));
        // Select-all adds only the rows the search shows, so com.z joins the earlier Mail
        // selection.
        a.findViewById(R.id.btn_all).performClick();
        assertEquals(Set.of("com.example.mail", "com.z"), prefs.getStringSet("filter_apps", null));
        a.findViewById(R.id.btn_clear_search).performClick();
        idle(200);

        Spinner filter = a.findViewById(R.id.sp_picker_filter);
        // Position 2 lists the unselected apps and position 1 the selected ones. The choice is
        // stored as picker_filter.
        filter.setSelection(2);
        idle(0);
        assertEquals(List.of("alpha", "com.seen.only"), rows(a));
        // Clear-all on the unselected view keeps both selected packages, so it acts only on the
        // shown rows.
        a.findViewById(R.id.btn_none).performClick();
        assertEquals(2, prefs.getStringSet("filter_apps", null).size());
        filter.setSelection(1);
        idle(0);
        assertEquals(List.of("Mail", "Zeta"), rows(a));
        assertEquals("selected", prefs.getString("picker_filter", null));
        assertEquals("2 of 4", count(a));

        // A long-press opens the color dialog. Its swatches are found by content description, and
        // red is expected to be PRESET_COLORS[2].
        row(a, "Zeta").performLongClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dlg.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.color_red),
                                                         View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle(0);
        assertEquals(ColorDialogs.PRESET_COLORS[2], Prefs.appColor(a, "com.z"));
        assertEquals(View.VISIBLE, row(a, "Zeta").findViewById(R.id.color_dot).getVisibility());

        // After the clear, destroying the picker must send REEVAL as its first broadcast.
        shadowOf(app).clearBroadcastIntents();
        c.pause().stop().destroy();
        assertEquals(notificationobserver.ACTION_REEVAL, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The filter mode is remembered.
        a = open(new Intent(app, AppPickerActivity.class)).get();
        assertEquals(List.of("Mail", "Zeta"), rows(a));
    }

    @Test
    public void persistentListIsSeededWithTheDialer() throws Exception
    {
        // With com.a as the default dialer, persistent mode seeds persistent_apps with it and
        // leaves filter_apps empty.
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage("com.a");
        AppPickerActivity a = open(new Intent(app, AppPickerActivity.class).putExtra("mode", "persistent")).get();
        assertEquals(a.getString(R.string.picker_persistent_title),
                     ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(a.getString(R.string.picker_persistent_hint),
                     ((TextView) a.findViewById(R.id.txt_hint)).getText().toString());
        assertEquals(Set.of("com.a"), prefs.getStringSet("persistent_apps", null));
        row(a, "Zeta").performClick();
        assertEquals(Set.of("com.a", "com.z"), prefs.getStringSet("persistent_apps", null));
        assertTrue(prefs.getStringSet("filter_apps", Set.of()).isEmpty());
    }
}
