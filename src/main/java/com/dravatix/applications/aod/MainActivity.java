/*
 * Settings screen for the notification indicator service. Each widget is bound to a
 * SharedPreferences key. Its stored value is shown before a listener is attached, and the listener
 * then saves each change at once with apply(); several changes also send a package-local REEVAL
 * broadcast so the running service re-evaluates. The horizontal icon strip is filled once from
 * notificationobserver.latest and afterwards from a non-exported ITEMS broadcast, both going
 * through refreshItems into the static CustomListAdapter.logo_list. Each onResume rebuilds a
 * coloured on/off status line and offers at most one missing permission, and settings can be
 * exported to or imported from JSON documents via DocumentExporter and DocumentImporter, whose
 * picker results come back through onActivityResult. The static fields debug_text, main_handler_s
 * and adapter let static code reach this screen; they are set in onCreate and cleared in
 * onDestroy.
 */
package com.dravatix.applications.aod;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements CustomListAdapter.OnItemLongClick
{
    private static final String TAG = "AOD-Main";
    /**
     * Request codes handed to the document exporter and importer; onActivityResult offers each
     * result to the exporter first, and only if it does not claim it, to the importer.
     */
    private static final int REQ_IMPORT_FILE = 0x1268;
    private static final int REQ_EXPORT_DIR = 0x1267;
    /**
     * Name of the cache-directory file the importer copies the picked document into;
     * applyImportedFile reads it back from getCacheDir() under this same name and deletes it
     * afterwards.
     */
    private static final String IMPORT_TMP = "aod-import.json";
    /**
     * Assigned in onCreate before any binder runs; every bind method reads initial values from it
     * and writes user changes back with apply().
     */
    private SharedPreferences prefs;

    @SuppressLint("SimpleDateFormat")
    final static SimpleDateFormat df_date_time_long = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Static copy of main_handler, published in onCreate and nulled in onDestroy; append_dbg drops
     * messages while it is null, so logging without a live screen is a no-op.
     */
    static Handler main_handler_s = null;
    @SuppressLint("StaticFieldLeak")
    public static TextView debug_text = null;
    private TextView status_text;
    /**
     * Kept so onDestroy can unregister exactly the instance that onCreate registered.
     */
    private items_receiver itemsReceiver;
    final private Handler main_handler = new Handler(Looper.getMainLooper());

    /**
     * Adapter of the icon strip, static so it can be reached outside an instance; refreshItems
     * skips notifyDataSetChanged while this is null, as it is after onDestroy.
     */
    static CustomListAdapter adapter = null;

    private DocumentExporter document_exporter;
    private DocumentImporter document_importer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before every bind call below, since each of them dereferences prefs.
        prefs = Prefs.get(this);

        try
        {
            // Lets the window extend into a display cutout on the short edges. The field exists
            // only from API 28, so any failure is swallowed and the default layout stays.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        catch (Exception ignored)
        {
        }

        // The static references are published before the first append_dbg call further down, which
        // would otherwise be dropped.
        debug_text = findViewById(R.id.debug_text);
        main_handler_s = main_handler;
        status_text = findViewById(R.id.status_text);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Horizontal, non-reversed list: notification icons are laid out left to right in list
        // order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                                                              LinearLayoutManager.HORIZONTAL,
                                                              false));
        adapter = new CustomListAdapter();
        // A long press on an icon in the strip is routed to onItemLongClick below, which opens the
        // per-app colour dialog.
        adapter.longClickListener = this;
        recyclerView.setAdapter(adapter);

        bindPermissions();
        // The "preview" key is removed each time this screen is created, so it is unset until
        // something writes it again.
        prefs.edit().remove("preview").apply();
        // Binder order does not matter for correctness: each binder reads its own keys and
        // registers its own listeners independently.
        bindSwitches();
        bindVisibilityRow();
        bindSpinners();
        bindPersistentRow();
        bindColorRow();
        bindSliders();
        bindTextInputs();
        bindButtons();
        bindBackupButtons();

        SettingsSections.install(this, prefs);

        itemsReceiver = new items_receiver();
        IntentFilter filter = new IntentFilter("com.dravatix.applications.aod.ITEMS");
        // Registered as not exported, so other apps cannot deliver ITEMS to this receiver; the
        // adapter already exists at this point, which refreshItems needs.
        ContextCompat.registerReceiver(this, itemsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        append_dbg("start " + BuildConfig.GitHash + "\n");
        // Service may already be running: render whatever it cached
        refreshItems(notificationobserver.latest);
        // Asks the service to re-evaluate its state as soon as this screen opens; the same
        // package-local action follows later setting changes.
        sendLocal("com.dravatix.applications.aod.REEVAL");
    }

    // ---- permissions / status ----

    private void bindPermissions()
    {
        // The notification listener settings screen is opened by its raw action string.
        findViewById(R.id.btn_notif_access).setOnClickListener(
                v -> startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")));
        findViewById(R.id.btn_accessibility).setOnClickListener(
                v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        findViewById(R.id.btn_battery).setOnClickListener(v -> requestBatteryExemption());
        Button auto_on = findViewById(R.id.btn_auto_enable);
        // WRITE_SECURE_SETTINGS cannot be requested through a runtime dialog, so the one-tap
        // enable button is shown only when it has already been granted; autoEnableAccessibility
        // depends on it to write secure settings.
        if (checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
            == PackageManager.PERMISSION_GRANTED)
        {
            auto_on.setVisibility(View.VISIBLE);
            auto_on.setOnClickListener(v -> autoEnableAccessibility());
        }
    }

    /**
     * If the app is already exempt, only a short "on" toast is shown. Otherwise the per-app
     * exemption request is opened; if starting it throws, the general battery-optimization
     * settings list is opened instead, and a failure there is ignored.
     */
    private void requestBatteryExemption()
    {
        try
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName()))
            {
                Toast.makeText(this, R.string.on, Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                     Uri.parse("package:" + getPackageName())));
        }
        catch (Exception ignored)
        {
            try
            {
                startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
            catch (Exception ignored2)
            {
            }
        }
    }

    private void autoEnableAccessibility()
    {
        // Register AOD's service while keeping already-enabled services intact, and switch the
        // master flag on -- both via secure settings.
        try
        {
            // Flattened component name in "package/class" form, the same form used inside the
            // enabled-services setting.
            String me = new ComponentName(this, overlayservice.class).flattenToString();
            String cur = Settings.Secure.getString(getContentResolver(),
                                                   Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The enabled-services setting is a colon-separated list. For example, with cur
            // "x/y.A" the result is "x/y.A:" followed by this component; with cur empty or null it
            // is just this component; if the component is already present by substring match, the
            // list is written back unchanged.
            String next;
            if (TextUtils.isEmpty(cur))
            {
                next = me;
            }
            else if (cur.contains(me))
            {
                next = cur;
            }
            else
            {
                next = cur + ":" + me;
            }
            Settings.Secure.putString(getContentResolver(),
                                      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, next);
            // Turns on the global accessibility flag as well, after the service list has been
            // written.
            Settings.Secure.putInt(getContentResolver(),
                                   Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Toast.makeText(this, R.string.on, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            // Any failure, such as a SecurityException when the permission is missing, is shown as
            // its exception text in a long toast.
            Toast.makeText(this, String.valueOf(e), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNotificationServiceEnabled()
    {
        // Read by raw key name; the value lists enabled listener components, and a substring match
        // on this package name counts as enabled. A null value, meaning none is set, counts as
        // disabled.
        String flat = Settings.Secure.getString(getContentResolver(),
                                                "enabled_notification_listeners");
        return flat != null && flat.contains(getPackageName());
    }

    private boolean isAccessibilityEnabled()
    {
        String flat = Settings.Secure.getString(getContentResolver(),
                                                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Same substring test as autoEnableAccessibility uses, so a component written there is
        // recognised here.
        return flat != null && flat.contains(new ComponentName(this, overlayservice.class).flattenToString());
    }

    private boolean isBatteryExempt()
    {
        try
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        catch (Exception ignored)
        {
            // A failing check counts as exempt, so promptMissingPermissions never shows a battery
            // dialog it could not evaluate.
            return true;
        }
    }

    /**
     * Dialog currently on screen, or null; the dismiss listener resets it so a later onResume can
     * show the next prompt.
     */
    private AlertDialog permission_dialog;

    /**
     * Offers the first missing permission (notification access, accessibility, battery
     * exemption) with its explanation; at most one such dialog is shown at a time.
     */
    private void promptMissingPermissions()
    {
        // onResume can run again while a prompt is still visible, for example after returning from
        // a settings screen; this guard prevents stacking a second dialog.
        if (permission_dialog != null && permission_dialog.isShowing())
        {
            return;
        }
        AlertDialog.Builder b;
        // Checks run in a fixed priority: notification access, then accessibility, then battery.
        // For example, with notification access granted but accessibility off, only the
        // accessibility dialog appears; battery is asked about on a later resume, after
        // accessibility is on.
        if (!isNotificationServiceEnabled())
        {
            b = new AlertDialog.Builder(this)
                    .setTitle(R.string.notification_listener_service)
                    .setMessage(R.string.notification_listener_service_explanation)
                    .setPositiveButton(R.string.yes, (d, w) ->
                            startActivity(
                                    new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")))
                    .setNegativeButton(R.string.no, null);
        }
        else if (!isAccessibilityEnabled())
        {
            b = new AlertDialog.Builder(this)
                    .setTitle(R.string.accessibility_service)
                    .setMessage(R.string.accessibility_service_explanation)
                    .setPositiveButton(R.string.yes, (d, w) ->
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                    .setNegativeButton(R.string.no, null);
        }
        else if (!isBatteryExempt())
        {
            b = new AlertDialog.Builder(this)
                    .setTitle(R.string.battery_exemption)
                    .setMessage(R.string.battery_exemption_explanation)
                    .setPositiveButton(R.string.yes, (d, w) -> requestBatteryExemption())
                    .setNegativeButton(R.string.no, null);
        }
        else
        {
            // Everything is granted, so nothing is shown and permission_dialog stays null.
            return;
        }
        // show() returns the dialog, which is stored; the dismiss listener clears the field again
        // whichever button closed the dialog.
        permission_dialog = b.setOnDismissListener(d -> permission_dialog = null).show();
    }

    private void updateStatus()
    {
        // Runs on every resume. When accessibility is on, that fact is recorded through Prefs;
        // otherwise AccessRestore is asked to restore it with the reason tag "appStart". This
        // happens before the status line is built.
        if (isAccessibilityEnabled())
        {
            Prefs.markAccessSeen(this);
        }
        else
        {
            AccessRestore.restore(this, "appStart");
        }
        // Stays false if the PowerManager call throws, so battery is then shown as off.
        boolean batt_exempt = false;
        try
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            batt_exempt = pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        catch (Exception ignored)
        {
        }
        String on = getString(R.string.on);
        String off = getString(R.string.off);
        boolean notif_enabled = isNotificationServiceEnabled();
        boolean access_enabled = isAccessibilityEnabled();
        // The three on/off words fill the status_line resource's placeholders in the order
        // notification, accessibility, battery.
        String line = getString(R.string.status_line,
                                (notif_enabled ? on : off),
                                (access_enabled ? on : off),
                                (batt_exempt ? on : off));
        SpannableString s = new SpannableString(line);
        int from = 0;
        // Each state's word is searched for in turn, starting just after the previous match, so
        // repeated "on" or "off" words are matched to successive placeholders. A word that is not
        // found leaves `from` unchanged and leaves that state uncoloured.
        for (boolean ok : new boolean[]{notif_enabled, access_enabled, batt_exempt})
        {
            String word = ok ? on : off;
            int i = line.indexOf(word, from);
            if (i >= 0)
            {
                int color = ContextCompat.getColor(this, ok ? R.color.hc_good : R.color.hc_bad);
                s.setSpan(new ForegroundColorSpan(color), i, i + word.length(),
                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Advancing past the matched word keeps the next search from finding the same
                // occurrence again.
                from = i + word.length();
            }
        }
        status_text.setText(s);
    }

    // ---- setting binders ----

    private interface SliderLabel
    {
        /**
         * Converts the raw SeekBar progress into the number shown in the label, for sliders whose
         * stored value is offset or scaled from the progress.
         */
        int shown(int value);
    }

    private interface SliderWriter
    {
        /**
         * Persists a user-chosen progress value, applying the same offset the label uses.
         */
        void write(int value);
    }

    /**
     * Adapts the spinner callback to a position-only method; onNothingSelected is deliberately a
     * no-op, so the stored value stays as it was.
     */
    private abstract static class SimpleItemSelected implements AdapterView.OnItemSelectedListener
    {
        public abstract void onItemSelected(int pos);

        @Override
        public void onItemSelected(AdapterView<?> p, View v, int pos, long id)
        {
            onItemSelected(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> p)
        {
        }
    }

    /**
     * The default comes from SettingsSchema, so the switch shows the same fallback the readers of
     * this key use. The listener is attached after setChecked, so restoring the state does not
     * write it back.
     */
    private void bindSwitch(int id, final String key)
    {
        final boolean def = SettingsSchema.defBool(key);
        SwitchCompat sw = findViewById(id);
        sw.setChecked(prefs.getBoolean(key, def));
        sw.setOnCheckedChangeListener(
                (b, on) -> prefs.edit().putBoolean(key, on).apply());
    }

    /**
     * Each switch maps one-to-one onto a boolean key; a new switch needs a view id, a key, and a
     * SettingsSchema default for that key.
     */
    private void bindSwitches()
    {
        bindSwitch(R.id.sw_enabled, "enabled");
        bindSwitch(R.id.sw_aod_light, "aod_light");
        bindSwitch(R.id.sw_screen_on_light, "screen_on_light");
        bindSwitch(R.id.sw_double_tap, "double_tap_wake");
        bindSwitch(R.id.sw_clear_unlock, "clear_on_unlock");
        bindSwitch(R.id.sw_relight_relock, "relight_relock");
        bindSwitch(R.id.sw_canvas_fallback, "canvas_fallback");
        bindSwitch(R.id.sw_blackout_full, "blackout_full");
        bindSwitch(R.id.sw_awake_panel, "awake_panel");
        bindSwitch(R.id.sw_icon_plate, "icon_plate");
        bindSwitch(R.id.sw_icon_shift, "icon_shift");
        bindSwitch(R.id.sw_icon_center_h, "icon_center_h");
        bindSwitch(R.id.sw_icon_last_row, "icon_last_row_center");
        bindSwitch(R.id.sw_icon_clip, "icon_clip");
        bindSwitch(R.id.sw_icon_count, "icon_count");
        bindSwitch(R.id.sw_icon_count_always, "icon_count_always");
        bindSwitch(R.id.sw_icon_count_badge, "icon_count_badge");
        bindSwitch(R.id.sw_icon_count_add, "icon_count_add");
        bindSwitch(R.id.sw_auto_color, "auto_color");
        bindSwitch(R.id.sw_eco, "eco");
        bindSwitch(R.id.sw_interval, "interval");
        bindSwitch(R.id.sw_night, "night");
        bindSwitch(R.id.sw_dnd, "respect_dnd");
        bindSwitch(R.id.sw_battery_light, "battery_light");
    }

    // ---- ambient visibility ----

    private void bindVisibilityRow()
    {
        final SeekBar sb = findViewById(R.id.sb_visibility);
        final TextView lbl = findViewById(R.id.lbl_visibility);
        // The initial value comes from Prefs.visibility rather than a direct read, while changes
        // are written to the key "aod_visibility".
        sb.setProgress(Prefs.visibility(this));
        lbl.setText(getString(R.string.lbl_visibility, sb.getProgress()));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user)
            {
                lbl.setText(getString(R.string.lbl_visibility, p));
                // Only user drags are persisted; programmatic setProgress calls update the label
                // without writing.
                if (user) prefs.edit().putInt("aod_visibility", p).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s)
            {
            }
        });
    }

    // ---- spinners ----

    private void bindSpinners()
    {
        final Spinner sp_style = findViewById(R.id.sp_style);
        ArrayAdapter<CharSequence> sa = ArrayAdapter.createFromResource(this,
                                                                        R.array.style_entries, R.layout.item_spinner);
        sa.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_style.setAdapter(sa);
        // Values are indexed by spinner position, so this array must list values in the same order
        // as R.array.style_entries, and the same pairing holds for every array below. A Spinner
        // also reports its initial selection to the listener once it is laid out, which rewrites
        // the current value; a stored string not in the array is replaced by the first entry.
        final String[] style_vals = {"ring", "edge", "dot", "icons"};
        sp_style.setSelection(indexOf(style_vals,
                                      prefs.getString("style", SettingsSchema.defString("style"))));
        sp_style.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("style", style_vals[pos]).apply();
            }
        });

        final Spinner sp_anim = findViewById(R.id.sp_anim);
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this,
                                                                        R.array.anim_entries, R.layout.item_spinner);
        aa.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_anim.setAdapter(aa);
        final String[] anim_vals = {"pulse", "rotate", "flash", "steady"};
        sp_anim.setSelection(indexOf(anim_vals,
                                     prefs.getString("anim", SettingsSchema.defString("anim"))));
        sp_anim.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("anim", anim_vals[pos]).apply();
            }
        });

        final Spinner sp_filter = findViewById(R.id.sp_filter);
        ArrayAdapter<CharSequence> fa = ArrayAdapter.createFromResource(this,
                                                                        R.array.filter_entries, R.layout.item_spinner);
        fa.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_filter.setAdapter(fa);
        // Position 1 corresponds to "selected"; any other position is written as "all".
        sp_filter.setSelection(Prefs.filterSelected(this) ? 1 : 0);
        sp_filter.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("filter_mode", pos == 1 ? "selected" : "all").apply();
                // The filter mode changes which notifications count, so the service is told to
                // re-evaluate right away.
                sendLocal("com.dravatix.applications.aod.REEVAL");
            }
        });

        final Spinner sp_tint = findViewById(R.id.sp_icon_tint);
        ArrayAdapter<CharSequence> ta = ArrayAdapter.createFromResource(this,
                                                                        R.array.icon_tint_entries, R.layout.item_spinner);
        ta.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_tint.setAdapter(ta);
        final String[] tint_vals = {"color", "white", "black"};
        sp_tint.setSelection(indexOf(tint_vals, prefs.getString("icon_tint", SettingsSchema.defString("icon_tint"))));
        sp_tint.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("icon_tint", tint_vals[pos]).apply();
            }
        });

        final Spinner sp_source = findViewById(R.id.sp_icon_source);
        ArrayAdapter<CharSequence> sa2 = ArrayAdapter.createFromResource(this,
                                                                         R.array.icon_source_entries, R.layout.item_spinner);
        sa2.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_source.setAdapter(sa2);
        final String[] source_vals = {"app", "notification"};
        // The initial selection comes from Prefs.iconSource rather than a direct prefs read, while
        // changes are written to the key "icon_source".
        sp_source.setSelection(indexOf(source_vals, Prefs.iconSource(this)));
        sp_source.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("icon_source", source_vals[pos]).apply();
            }
        });

        final Spinner sp_count_source = findViewById(R.id.sp_icon_count_source);
        ArrayAdapter<CharSequence> csa = ArrayAdapter.createFromResource(this,
                                                                         R.array.icon_count_source_entries, R.layout.item_spinner);
        csa.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_count_source.setAdapter(csa);
        final String[] count_source_vals = {"notifications", "app"};
        sp_count_source.setSelection(indexOf(count_source_vals,
                                             Prefs.iconCountSource(this)));
        sp_count_source.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("icon_count_source", count_source_vals[pos]).apply();
            }
        });

        final Spinner sp_y_anchor = findViewById(R.id.sp_icon_y_anchor);
        ArrayAdapter<CharSequence> ya = ArrayAdapter.createFromResource(this,
                                                                        R.array.icon_y_anchor_entries, R.layout.item_spinner);
        ya.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp_y_anchor.setAdapter(ya);
        final String[] y_anchor_vals = {"camera", "top", "bottom"};
        sp_y_anchor.setSelection(indexOf(y_anchor_vals,
                                         prefs.getString("icon_y_anchor", SettingsSchema.defString("icon_y_anchor"))));
        sp_y_anchor.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString("icon_y_anchor", y_anchor_vals[pos]).apply();
            }
        });

        // clock widget
        bindChoiceSpinner(R.id.sp_clock_mode, R.array.clock_mode_entries,
                          new String[]{"none", "time", "time_date", "date"}, "clock_mode");
        // The font and alignment value arrays are shared by the time and date spinners, so both
        // entry resources must keep the same order.
        final String[] fonts = {"normal", "light", "medium", "condensed", "serif", "monospace"};
        final String[] aligns = {"left", "center", "right"};
        bindChoiceSpinner(R.id.sp_clock_time_font, R.array.clock_font_entries, fonts,
                          "clock_time_font");
        bindChoiceSpinner(R.id.sp_clock_time_align, R.array.clock_align_entries, aligns,
                          "clock_time_align");
        bindChoiceSpinner(R.id.sp_clock_date_font, R.array.clock_font_entries, fonts,
                          "clock_date_font");
        bindChoiceSpinner(R.id.sp_clock_date_align, R.array.clock_align_entries, aligns,
                          "clock_date_align");
    }

    /**
     * Generic form of the spinner bindings above: the entries resource, the vals array and the
     * stored string key must line up by index.
     */
    private void bindChoiceSpinner(int id, int entries, final String[] vals,
                                   final String key)
    {
        final Spinner sp = findViewById(id);
        ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this, entries,
                                                                        R.layout.item_spinner);
        ad.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp.setAdapter(ad);
        sp.setSelection(indexOf(vals, prefs.getString(key, SettingsSchema.defString(key))));
        sp.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                prefs.edit().putString(key, vals[pos]).apply();
            }
        });
    }

    /**
     * Returns the first index whose value equals sel, or 0 when sel is unknown or null, so the
     * first entry is then shown. For example, indexOf({"ring","edge"}, "edge") gives 1, and a null
     * sel gives 0 because equals(null) is false.
     */
    private static int indexOf(String[] vals, String sel)
    {
        for (int i = 0; i < vals.length; i++)
        {
            if (vals[i].equals(sel)) return i;
        }
        return 0;
    }

    // ---- persistent mode ----

    private void bindPersistentRow()
    {
        final Spinner sp = findViewById(R.id.sp_persistent_mode);
        ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this,
                                                                        R.array.persistent_mode_entries, R.layout.item_spinner);
        ad.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp.setAdapter(ad);
        // The app-list button opens the picker in "persistent" mode and is visible only for modes
        // where PersistentPolicy.usesAppList is true.
        final Button btn_apps = findViewById(R.id.btn_persistent_apps);
        btn_apps.setOnClickListener(v ->
                                    {
                                        Intent i = new Intent(this,
                                                              AppPickerActivity.class);
                                        i.putExtra("mode", "persistent");
                                        startActivity(i);
                                    });
        String mode = Prefs.persistentMode(this);
        // The stored mode is mapped to a spinner position by PersistentPolicy.indexOf; the reverse
        // mapping uses PersistentPolicy.MODES.
        sp.setSelection(PersistentPolicy.indexOf(mode));
        btn_apps.setVisibility(PersistentPolicy.usesAppList(mode) ? View.VISIBLE : View.GONE);
        sp.setOnItemSelectedListener(new SimpleItemSelected()
        {
            @Override
            public void onItemSelected(int pos)
            {
                // MODES is indexed by spinner position, so its order must match
                // R.array.persistent_mode_entries.
                String value = PersistentPolicy.MODES[pos];
                prefs.edit().putString("persistent_mode", value).apply();
                btn_apps.setVisibility(
                        PersistentPolicy.usesAppList(value) ? View.VISIBLE : View.GONE);
                sendLocal("com.dravatix.applications.aod.REEVAL");
            }
        });
    }

    // ---- color row ----

    private void bindColorRow()
    {
        final LinearLayout row = findViewById(R.id.color_row);
        // Each preset becomes a 40 dp round tile with 5 dp margins on every side.
        final int tile = dp(40);
        final int margin = dp(5);
        // The current colour decides which tile starts with the selection ring; a stored colour
        // that is not a preset marks no tile.
        final int current = prefs.getInt("color", SettingsSchema.defInt("color"));
        for (int i = 0; i < ColorDialogs.PRESET_COLORS.length; i++)
        {
            final int color = ColorDialogs.PRESET_COLORS[i];
            Button b = new Button(this);
            b.setBackground(colorCircle(color, color == current));
            // PRESET_NAMES must run parallel to PRESET_COLORS, since the same index i is used for
            // both.
            b.setContentDescription(getString(ColorDialogs.PRESET_NAMES[i]));
            b.setStateListAnimator(null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tile, tile);
            lp.setMargins(margin, margin, margin, margin);
            b.setLayoutParams(lp);
            // After saving, every tile is repainted. This relies on the row holding only these
            // buttons, in PRESET_COLORS order, so that child k matches colour k.
            b.setOnClickListener(v ->
                                 {
                                     prefs.edit().putInt("color", color).apply();
                                     // repaint selection marker
                                     for (int k = 0; k < row.getChildCount(); k++)
                                     {
                                         View c = row.getChildAt(k);
                                         int kc = ColorDialogs.PRESET_COLORS[k];
                                         c.setBackground(colorCircle(kc, kc == color));
                                     }
                                 });
            row.addView(b);
        }
    }

    /**
     * An oval fill with a 4 dp ring when selected or a 2 dp grey ring otherwise, wrapped in a
     * ripple. A selected tile gets a white ring, except a white fill, which gets a different
     * accent ring so the marker stays visible.
     */
    private Drawable colorCircle(int color, boolean selected)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        int ring = selected ? (color == 0xFFFFFFFF ? 0xFF00E5FF : 0xFFFFFFFF) : 0xFF6E6E73;
        gd.setStroke(dp(selected ? 4 : 2), ring);
        // The oval mask confines the translucent ripple to the circle instead of the square button
        // bounds.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xFFFFFFFF);
        return new RippleDrawable(
                ColorStateList.valueOf(0x40000000), gd, mask);
    }

    // ---- sliders ----

    private void bindSlider(int bar_id, int label_id, int initial_progress,
                            final int label_res, final SliderLabel shown,
                            final SliderWriter w)
    {
        final SeekBar sb = findViewById(bar_id);
        final TextView lbl = findViewById(label_id);
        // The caller passes the progress already converted from the stored value; the label shows
        // shown(progress), so stored value, progress and label stay consistent.
        sb.setProgress(initial_progress);
        lbl.setText(getString(label_res, shown.shown(initial_progress)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user)
            {
                lbl.setText(getString(label_res, shown.shown(p)));
                // Only user drags call the writer, so the initial setProgress does not rewrite the
                // stored value.
                if (user) w.write(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s)
            {
            }
        });
    }

    private void bindSlider(int bar_id, int label_id, int initial_progress,
                            final int label_res, final SliderWriter w)
    {
        // Overload for sliders whose progress equals both the stored value and the shown value.
        bindSlider(bar_id, label_id, initial_progress, label_res, p -> p, w);
    }

    /** Stepped timeout slider over the shared duration steps; axis labels show its ends. */
    private void bindTimeoutRow()
    {
        final SeekBar sb = findViewById(R.id.sb_timeout);
        final TextView lbl = findViewById(R.id.lbl_timeout);
        // The SeekBar works on step indices from 0 to count-1, not on seconds; LightDuration
        // converts between the two.
        sb.setMax(LightDuration.count() - 1);
        int stored = Prefs.timeoutSec(this);
        // A stored value between two steps is snapped to the nearer step and written back, so that
        // afterwards the stored value always matches a position on the bar.
        int step = LightDuration.nearestIndex(stored);
        if (LightDuration.seconds(step) != stored)
        {
            prefs.edit().putInt("timeout_sec", LightDuration.seconds(step)).apply();
        }
        sb.setProgress(step);
        // Labels come from LightDuration.label, and the two axis labels show the first and last
        // steps.
        lbl.setText(getString(R.string.lbl_timeout, LightDuration.label(this, step)));
        ((TextView) findViewById(R.id.lbl_timeout_min))
                .setText(LightDuration.label(this, 0));
        ((TextView) findViewById(R.id.lbl_timeout_max))
                .setText(LightDuration.label(this, LightDuration.count() - 1));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user)
            {
                lbl.setText(getString(R.string.lbl_timeout, LightDuration.label(MainActivity.this, p)));
                // Stores the step's seconds, not the index, so readers of "timeout_sec" never see
                // slider positions.
                if (user) prefs.edit().putInt("timeout_sec", LightDuration.seconds(p)).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s)
            {
            }
        });
    }

    /** Stepped icon-size slider over the shared size steps; snaps stored values to the nearest step. */
    private void bindIconSizeRow()
    {
        final SeekBar sb = findViewById(R.id.sb_icon_size);
        final TextView lbl = findViewById(R.id.lbl_icon_size);
        // The progress is a step index into IconSize; dp(step) gives the size that is stored and
        // shown.
        sb.setMax(IconSize.count() - 1);
        int stored = Prefs.iconSizeDp(this);
        // A stored size that is not one of the steps is snapped to the nearest step and persisted,
        // keeping the stored value and the slider position in agreement.
        int step = IconSize.nearestIndex(stored);
        if (IconSize.dp(step) != stored)
        {
            prefs.edit().putInt("icon_size_dp", IconSize.dp(step)).apply();
        }
        sb.setProgress(step);
        lbl.setText(getString(R.string.lbl_icon_size, IconSize.dp(step)));
        ((TextView) findViewById(R.id.lbl_icon_size_min))
                .setText(getString(R.string.size_dp, IconSize.dp(0)));
        ((TextView) findViewById(R.id.lbl_icon_size_max))
                .setText(getString(R.string.size_dp, IconSize.dp(IconSize.count() - 1)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user)
            {
                lbl.setText(getString(R.string.lbl_icon_size, IconSize.dp(p)));
                if (user) prefs.edit().putInt("icon_size_dp", IconSize.dp(p)).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s)
            {
            }
        });
    }

    /** Stepped shift-phase slider over the shared minute steps; snaps stored values to the nearest step. */
    private void bindShiftMinRow()
    {
        final SeekBar sb = findViewById(R.id.sb_shift_min);
        final TextView lbl = findViewById(R.id.lbl_shift_min);
        // Same stepped scheme with ShiftMinutes: the progress is an index, and the stored and
        // shown value is min(index) minutes.
        sb.setMax(ShiftMinutes.count() - 1);
        int stored = Prefs.iconShiftMin(this);
        int step = ShiftMinutes.nearestIndex(stored);
        if (ShiftMinutes.min(step) != stored)
        {
            prefs.edit().putInt("icon_shift_min", ShiftMinutes.min(step)).apply();
        }
        sb.setProgress(step);
        lbl.setText(getString(R.string.lbl_shift_min, ShiftMinutes.min(step)));
        ((TextView) findViewById(R.id.lbl_shift_min_lo))
                .setText(getString(R.string.dur_min, ShiftMinutes.min(0)));
        ((TextView) findViewById(R.id.lbl_shift_min_hi))
                .setText(getString(R.string.dur_min, ShiftMinutes.min(ShiftMinutes.count() - 1)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user)
            {
                lbl.setText(getString(R.string.lbl_shift_min, ShiftMinutes.min(p)));
                if (user) prefs.edit().putInt("icon_shift_min", ShiftMinutes.min(p)).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s)
            {
            }
        });
    }

    private void bindSliders()
    {
        bindTimeoutRow();
        bindIconSizeRow();
        bindShiftMinRow();
        // The progress is stroke_dp minus 2, so progress 0 means 2 dp. For example, a stored 6
        // gives progress 4, whose label shows 4 + 2 = 6.
        bindSlider(R.id.sb_stroke, R.id.lbl_stroke,
                   prefs.getInt("stroke_dp", SettingsSchema.defInt("stroke_dp")) - 2,
                   R.string.lbl_stroke, p -> p + 2,
                   p -> prefs.edit().putInt("stroke_dp", p + 2).apply());
        // horizontal icon offset slider: progress is the offset shifted by +200 dp
        bindSlider(R.id.sb_icon_offset_x, R.id.lbl_icon_offset_x,
                   prefs.getInt("icon_offset_x_dp", SettingsSchema.defInt("icon_offset_x_dp")) + 200,
                   R.string.lbl_icon_offset_x, p -> p - 200, p ->
                           prefs.edit().putInt("icon_offset_x_dp", p - 200).apply());
        // vertical icon offset slider: progress is the live offset itself
        bindSlider(R.id.sb_icon_offset_y, R.id.lbl_icon_offset_y,
                   prefs.getInt("icon_offset_y_dp", SettingsSchema.defInt("icon_offset_y_dp")),
                   R.string.lbl_icon_offset_y, p ->
                           prefs.edit().putInt("icon_offset_y_dp", p).apply());
        // Progress, label and stored value are all the same number for icons per row, gap and row
        // gap.
        bindSlider(R.id.sb_icon_per_row, R.id.lbl_icon_per_row,
                   prefs.getInt("icon_per_row", SettingsSchema.defInt("icon_per_row")),
                   R.string.lbl_icon_per_row, p -> prefs.edit().putInt("icon_per_row", p).apply());
        bindSlider(R.id.sb_icon_gap, R.id.lbl_icon_gap,
                   prefs.getInt("icon_gap_dp", SettingsSchema.defInt("icon_gap_dp")),
                   R.string.lbl_icon_gap, p -> prefs.edit().putInt("icon_gap_dp", p).apply());
        bindSlider(R.id.sb_icon_row_gap, R.id.lbl_icon_row_gap,
                   prefs.getInt("icon_row_gap_dp", SettingsSchema.defInt("icon_row_gap_dp")),
                   R.string.lbl_icon_row_gap, p -> prefs.edit().putInt("icon_row_gap_dp", p).apply());
        // Offset by one, so progress 0 stores at least one icon.
        bindSlider(R.id.sb_icon_max, R.id.lbl_icon_max,
                   prefs.getInt("icon_max", SettingsSchema.defInt("icon_max")) - 1,
                   R.string.lbl_icon_max, p -> p + 1, p -> prefs.edit().putInt("icon_max", p + 1).apply());
        // Progress 0 corresponds to a 10 dp badge size.
        bindSlider(R.id.sb_icon_count_size, R.id.lbl_icon_count_size,
                   prefs.getInt("icon_count_size_dp", SettingsSchema.defInt("icon_count_size_dp")) - 10,
                   R.string.lbl_icon_count_size, p -> p + 10,
                   p -> prefs.edit().putInt("icon_count_size_dp", p + 10).apply());
        // Steps of 100 ms starting at 300 ms. A stored 1250 gives progress (1250 - 300) / 100 = 9
        // by integer division, which shows 1200, and moving the bar writes multiples of 100 plus
        // 300.
        bindSlider(R.id.sb_speed, R.id.lbl_speed,
                   (prefs.getInt("speed_ms", SettingsSchema.defInt("speed_ms")) - 300) / 100,
                   R.string.lbl_speed, p -> p * 100 + 300,
                   p -> prefs.edit().putInt("speed_ms", p * 100 + 300).apply());
        // Cutout offsets are shifted by +100, so progress 0 means -100 and progress 100 means 0.
        bindSlider(R.id.sb_cutout_x, R.id.lbl_cutout_x,
                   prefs.getInt("cutout_off_x", SettingsSchema.defInt("cutout_off_x")) + 100,
                   R.string.lbl_cutout_x, p -> p - 100,
                   p -> prefs.edit().putInt("cutout_off_x", p - 100).apply());
        bindSlider(R.id.sb_cutout_y, R.id.lbl_cutout_y,
                   prefs.getInt("cutout_off_y", SettingsSchema.defInt("cutout_off_y")) + 100,
                   R.string.lbl_cutout_y, p -> p - 100,
                   p -> prefs.edit().putInt("cutout_off_y", p - 100).apply());
        // The scale is shifted by 50. For example, a stored 100 gives progress 50, and progress 0
        // stores 50.
        bindSlider(R.id.sb_cutout_scale, R.id.lbl_cutout_scale,
                   prefs.getInt("cutout_scale", SettingsSchema.defInt("cutout_scale")) - 50,
                   R.string.lbl_cutout_scale, p -> p + 50,
                   p -> prefs.edit().putInt("cutout_scale", p + 50).apply());
        // Clock text sizes start at 8 dp at progress 0; the time and date offset sliders below
        // store their progress unchanged.
        bindSlider(R.id.sb_clock_time_size, R.id.lbl_clock_time_size,
                   prefs.getInt("clock_time_size_dp", SettingsSchema.defInt("clock_time_size_dp")) - 8,
                   R.string.lbl_clock_time_size, p -> p + 8,
                   p -> prefs.edit().putInt("clock_time_size_dp", p + 8).apply());
        bindSlider(R.id.sb_clock_time_offset, R.id.lbl_clock_time_offset,
                   prefs.getInt("clock_time_offset_dp", SettingsSchema.defInt("clock_time_offset_dp")),
                   R.string.lbl_clock_time_offset,
                   p -> prefs.edit().putInt("clock_time_offset_dp", p).apply());
        bindSlider(R.id.sb_clock_date_size, R.id.lbl_clock_date_size,
                   prefs.getInt("clock_date_size_dp", SettingsSchema.defInt("clock_date_size_dp")) - 8,
                   R.string.lbl_clock_date_size, p -> p + 8,
                   p -> prefs.edit().putInt("clock_date_size_dp", p + 8).apply());
        bindSlider(R.id.sb_clock_date_offset, R.id.lbl_clock_date_offset,
                   prefs.getInt("clock_date_offset_dp", SettingsSchema.defInt("clock_date_offset_dp")),
                   R.string.lbl_clock_date_offset,
                   p -> prefs.edit().putInt("clock_date_offset_dp", p).apply());
    }

    // ---- text inputs ----

    private void bindTextInputs()
    {
        final EditText eton = findViewById(R.id.et_interval_on);
        final EditText etoff = findViewById(R.id.et_interval_off);
        eton.setText(String.valueOf(prefs.getInt("interval_on_sec", SettingsSchema.defInt("interval_on_sec"))));
        etoff.setText(String.valueOf(prefs.getInt("interval_off_sec", SettingsSchema.defInt("interval_off_sec"))));
        // Values are committed only when the field loses focus, clamped to 1..120 seconds;
        // unparsable text resets the field to 4 (on) or 6 (off).
        eton.setOnFocusChangeListener((v, focused) ->
        {
            if (!focused) putIntFrom(eton, "interval_on_sec", 4, 1, 120);
        });
        etoff.setOnFocusChangeListener((v, focused) ->
        {
            if (!focused) putIntFrom(etoff, "interval_off_sec", 6, 1, 120);
        });

        final EditText ets = findViewById(R.id.et_night_start);
        final EditText ete = findViewById(R.id.et_night_end);
        // Night start and end are stored as minutes since midnight; the fallbacks 1380 and 420
        // shown on bad input display as 23:00 and 07:00.
        ets.setText(minutesToHhMm(prefs.getInt("night_start", SettingsSchema.defInt("night_start"))));
        ete.setText(minutesToHhMm(prefs.getInt("night_end", SettingsSchema.defInt("night_end"))));
        ets.setOnFocusChangeListener((v, focused) ->
        {
            if (!focused) putMinutesFrom(ets, "night_start", 1380);
        });
        ete.setOnFocusChangeListener((v, focused) ->
        {
            if (!focused) putMinutesFrom(ete, "night_end", 420);
        });
    }

    private void putIntFrom(EditText et, String key, int def, int min, int max)
    {
        try
        {
            // For example, "200" is clamped and saved as 120, "0" becomes 1, and "abc" throws, so
            // only the field text is reset to the fallback while the stored value stays as it was.
            int v = Integer.parseInt(et.getText().toString().trim());
            v = Math.max(min, Math.min(max, v));
            prefs.edit().putInt(key, v).apply();
            et.setText(String.valueOf(v));
        }
        catch (Exception e)
        {
            et.setText(String.valueOf(def));
        }
    }

    private void putMinutesFrom(EditText et, String key, int def)
    {
        try
        {
            // Accepts "H:MM" or bare hours. For example, "7:30" gives 450, "22" gives 1320, "7:75"
            // gives 495 shown as "08:15", and "25:00" gives 1500, clamped to 1439 ("23:59");
            // negative results are clamped to 0.
            String[] parts = et.getText().toString().trim().split(":");
            int m = Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            m = Math.max(0, Math.min(23 * 60 + 59, m));
            prefs.edit().putInt(key, m).apply();
            // Night hours affect the service's current state, so it is told to re-evaluate after
            // each successful save.
            sendLocal("com.dravatix.applications.aod.REEVAL");
            et.setText(minutesToHhMm(m));
        }
        catch (Exception e)
        {
            // On a parse failure only the field text is reset to the fallback; the stored minutes
            // are left unchanged.
            et.setText(minutesToHhMm(def));
        }
    }

    private static String minutesToHhMm(int m)
    {
        // Two-digit hours and minutes in a fixed locale; for example, 450 gives "07:30".
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    // ---- settings backup ----

    private void bindBackupButtons()
    {
        // Tap exports into the chosen directory; long-press picks a new directory first
        document_exporter = new DocumentExporter(this, "aod_settings_dir", REQ_EXPORT_DIR);
        // The importer and exporter each get their own request code, which onActivityResult uses
        // to route picker results.
        document_importer = new DocumentImporter(this, REQ_IMPORT_FILE);
        // A tap uses the directory already chosen (ensureDirectory asks for one only if needed);
        // export failures are reported in a toast.
        findViewById(R.id.btn_export_settings).setOnClickListener(
                v -> document_exporter.ensureDirectory(this::exportSettings,
                                                       err -> toast(getString(R.string.export_failed, err))));
        findViewById(R.id.btn_export_settings).setOnLongClickListener(
                v ->
                {
                    document_exporter.changeDirectory(this::exportSettings,
                                                      err -> toast(getString(R.string.export_failed, err)));
                    return true;
                });
        // The import asks for confirmation first, since applying a file overwrites the current
        // settings.
        findViewById(R.id.btn_import_settings).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.import_confirm_title)
                        .setMessage(R.string.import_confirm_text)
                        .setPositiveButton(R.string.yes, (d, w) -> startImport())
                        .setNegativeButton(R.string.no, null)
                        .show());
    }

    private void startImport()
    {
        // The importer copies the picked document into the cache directory as IMPORT_TMP; only
        // onSuccess goes on to parse and apply it.
        document_importer.importFile(getCacheDir().getAbsolutePath(), IMPORT_TMP, null, new DocumentImporter.ImportCallback()
        {
            @Override
            public void onSuccess()
            {
                applyImportedFile();
            }

            @Override
            public void onError(String message)
            {
                toast(getString(R.string.import_failed, message));
            }
        });
    }

    private void applyImportedFile()
    {
        // Same path the importer wrote to in startImport.
        File f = new File(getCacheDir(), IMPORT_TMP);
        String json;
        try
        {
            json = SettingsIo.readUtf8(f);
        }
        catch (Exception e)
        {
            // The read error message "file too large" is mapped to a localized text; any other
            // message is shown as it is.
            String err = "file too large".equals(e.getMessage()) ? getString(R.string.import_too_large)
                                                                 : String.valueOf(e.getMessage());
            toast(getString(R.string.import_failed, err));
            return;
        }
        finally
        {
            // The temporary copy is deleted whether reading succeeded or failed, so a stale file
            // is never applied by a later import.
            try
            {
                f.delete();
            }
            catch (Exception ignored)
            {
            }
        }
        SettingsIo.Result r = SettingsIo.apply(this, json);
        // A failed result leaves the screen as it is and reports r.error; nothing is recreated.
        if (!r.ok())
        {
            toast(getString(R.string.import_failed, r.error));
            return;
        }
        // Reports how many keys were applied, skipped and not recognised.
        toast(getString(R.string.import_done, r.applied, r.skipped, r.unknown));
        // recreate so the widgets show the imported values
        sendLocal("com.dravatix.applications.aod.REEVAL");
        // recreate() rebuilds every widget from prefs; the REEVAL broadcast is sent before it,
        // while this instance is still alive.
        recreate();
    }

    private void exportSettings()
    {
        // Serialization and the content-resolver write run off the main thread; every toast is
        // therefore posted back through postToast.
        new Thread(() ->
        {
            String json;
            try
            {
                json = SettingsIo.export(this);
            }
            catch (Exception e)
            {
                postToast(getString(R.string.export_failed, String.valueOf(e)));
                return;
            }
            // createFileUri can return null, for example when no directory is usable, which is
            // reported as a failure instead of writing.
            Uri target = document_exporter.createFileUri("aod-settings.json", "application/json");
            if (target == null)
            {
                postToast(getString(R.string.export_failed, "no file created"));
                return;
            }
            // The "w" mode opens the document for writing, and try-with-resources closes the
            // stream on every path; any write error lands in the catch below.
            try (OutputStream os = getContentResolver().openOutputStream(target, "w"))
            {
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
                Dbg.log("settings", "exported " + json.length() + " chars");
                postToast(getString(R.string.export_ok));
            }
            catch (Exception e)
            {
                postToast(getString(R.string.export_failed, String.valueOf(e)));
            }
        }).start();
    }

    private void toast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void postToast(String msg)
    {
        // Toasts must be created on the main thread, and postToast is called from the export
        // worker thread.
        main_handler.post(() -> toast(msg));
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data)
    {
        super.onActivityResult(request_code, result_code, data);
        // The exporter is asked first; if it returns true the result belonged to it, and the
        // importer is not called.
        if (document_exporter != null
            && document_exporter.handleActivityResult(request_code, result_code, data)) return;
        if (document_importer != null)
        {
            document_importer.handleActivityResult(request_code, result_code, data);
        }
    }

    // ---- test / hide / app select / toggle log ----

    private void bindButtons()
    {
        findViewById(R.id.btn_test).setOnClickListener(v ->
                                                       {
                                                           // The TEST broadcast is limited to this package and
                                                           // carries the current colour from Prefs.color.
                                                           Intent i = new Intent("com.dravatix.applications.aod.TEST");
                                                           i.setPackage(getPackageName());
                                                           i.putExtra("color",
                                                                      Prefs.color(this));
                                                           sendBroadcast(i);
                                                       });
        findViewById(R.id.btn_hide).setOnClickListener(
                v -> sendLocal("com.dravatix.applications.aod.HIDE"));
        // reset the icon layout to its defaults
        findViewById(R.id.btn_icon_reset).setOnClickListener(v ->
                                                             {
                                                                 // After the icon layout is reset to its defaults,
                                                                 // recreate() makes the sliders and spinners show the
                                                                 // reset values.
                                                                 Prefs.resetIconLayout(this);
                                                                 Dbg.log("ui", "icon position reset to defaults");
                                                                 Toast.makeText(this,
                                                                                R.string.icon_pos_reset,
                                                                                Toast.LENGTH_SHORT).show();
                                                                 recreate();
                                                             });
        findViewById(R.id.btn_select_apps).setOnClickListener(
                v -> startActivity(new Intent(this, AppPickerActivity.class)));

        final Button btn_log = findViewById(R.id.btn_toggle_log);
        btn_log.setOnClickListener(v ->
                                   {
                                       // `showing` is the new state: true when the log was hidden
                                       // before the tap, and the button text then offers to hide
                                       // it.
                                       boolean showing = debug_text.getVisibility() != View.VISIBLE;
                                       debug_text.setVisibility(showing ? View.VISIBLE : View.GONE);
                                       btn_log.setText(showing ? R.string.log_hide : R.string.log_show);
                                   });

        findViewById(R.id.btn_detect_cutout).setOnClickListener(
                v ->
                {
                    try
                    {
                        // CutoutLocator is given the current root insets; afterwards a stored
                        // cutout_left of 0 or more counts as a detected cutout. Any exception is
                        // shown as no cutout.
                        CutoutLocator.reportInsets(this, getWindow().getDecorView().getRootWindowInsets());
                        Toast.makeText(this,
                                       prefs.getInt("cutout_left", SettingsSchema.defInt("cutout_left")) >= 0
                                       ? R.string.cutout_detected
                                       : R.string.cutout_none,
                                       Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, R.string.cutout_none, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ---- app list ----

    @Override
    public void onItemLongClick(String pkg)
    {
        // The package name is the fallback label when the app cannot be looked up, for example
        // after it was uninstalled.
        String label = pkg;
        try
        {
            label = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(pkg, 0)).toString();
        }
        catch (Exception ignored)
        {
        }
        // The colour dialog's callback triggers REEVAL so the new per-app colour takes effect.
        ColorDialogs.showAppColor(this, pkg, label, () -> sendLocal("com.dravatix.applications.aod.REEVAL"));
    }

    private class items_receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The list is null when the extra is missing; refreshItems then just empties the
            // strip.
            ArrayList<NotificationItem> list = intent.getParcelableArrayListExtra("items");
            refreshItems(list);
        }
    }

    /**
     * Rebuilds the top icon strip from a notification snapshot; battery events are skipped.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshItems(List<NotificationItem> list)
    {
        // The list is cleared first, so a null or empty snapshot leaves the strip empty rather
        // than stale.
        CustomListAdapter.logo_list.clear();
        if (list != null)
        {
            for (NotificationItem item : list)
            {
                // Battery events are left out of the strip, though the logged count below still
                // includes them.
                if (!item.batteryEvent)
                {
                    CustomListAdapter.logo_list.add(
                            new CustomListAdapter.noti_logo_item(item.pkg, item.key));
                }
            }
            append_dbg("items: " + list.size() + "\n");
        }
        // The adapter is null once onDestroy has run; the static list is still updated but nothing
        // is redrawn.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The status line is rebuilt before the prompt, since permissions may have changed while
        // another screen was open.
        updateStatus();
        // grants can change while we are away; re-check and offer exactly one missing one
        promptMissingPermissions();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Unregistering is guarded, because an exception here must not stop the static cleanup
            // below.
            unregisterReceiver(itemsReceiver);
        }
        catch (Exception ignored)
        {
        }
        // Clearing the statics turns append_dbg and strip redraws into no-ops and releases this
        // screen's views.
        debug_text = null;
        main_handler_s = null;
        adapter = null;
        super.onDestroy();
    }

    // ---- helpers ----

    private void sendLocal(String action)
    {
        // setPackage limits delivery to receivers inside this app.
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private int dp(int value)
    {
        // Converts dp to pixels rounded to the nearest integer; for example, at density 2.625, 40
        // dp becomes 105 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    static String long_date_time_format_or_empty(long unix_time)
    {
        try
        {
            // Any formatting error yields an empty string, so a log line is still appended without
            // its timestamp.
            return df_date_time_long.format(new Date(unix_time));
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static void append_dbg(String message)
    {
        // With no live screen the message is dropped instead of queued; callers must add their own
        // newline.
        if (main_handler_s == null) return;
        main_handler_s.post(() ->
                            {
                                try
                                {
                                    if (debug_text == null) return;
                                    // Once the log passes 20000 characters it is emptied before
                                    // appending, so the view does not grow without bound.
                                    if (debug_text.getText().length() > 20000)
                                    {
                                        debug_text.setText("");
                                    }
                                    debug_text.append(long_date_time_format_or_empty(System.currentTimeMillis()) +
                                                      " " + message);
                                }
                                catch (Exception e)
                                {
                                    Log.w(TAG, "append_dbg: " + e);
                                }
                            });
    }
}
