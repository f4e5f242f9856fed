/*
 * Lets the user choose a set of apps for one of two stored lists, picked by the launch intent. A
 * single worker thread collects launchable apps and previously seen packages, sorts them by label
 * and posts them to the main thread as the master list `all`. `refilter` derives the visible list
 * `filtered` from `all` using the visibility mode and the search text, and hands it to the
 * adapter. Toggles, bulk actions and color changes update `selected`, which is the same set
 * instance given to the adapter. They also write it to the preference key for the current mode,
 * and some of them broadcast a re-evaluation request.
 */
package com.dravatix.applications.aod;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen app-selection screen:
 * a RecyclerView of apps, live search, three-way visibility
 * filter and bulk all/none actions for whatever is currently visible.
 */
public class AppPickerActivity extends AppCompatActivity
        implements AppListAdapter.Listener
{
    /** Mode flag in the launch intent: pick the PERSISTENT-display list
     *  instead of the AoD-filter list. Any other value → AoD filter list. */
    public static final String EXTRA_MODE = "mode";
    /**
     * Compared with `equals` against the intent extra, so a missing extra or a different-case
     * value selects the AoD filter list.
     */
    public static final String MODE_PERSISTENT = "persistent";

    private SharedPreferences prefs;
    /**
     * Package names of the checked apps. It is changed only on the main thread, and the same
     * instance is passed to the adapter in onCreate.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Master list, sorted by label. It is empty until the worker's result is posted, and is
     * replaced as a whole there.
     */
    private final List<AppListAdapter.AppEntry> all = new ArrayList<>();
    /**
     * The currently visible subset. `refilter` reassigns it rather than mutating it, and the bulk
     * all/none buttons act only on these entries.
     */
    private List<AppListAdapter.AppEntry> filtered = new ArrayList<>();
    private AppListAdapter adapter;
    private EditText search;
    private View clear_search;
    private TextView count;
    private TextView empty;
    private ProgressBar progress;
    /**
     * One thread, so a load runs in order off the UI thread. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Visibility mode: "all", "selected" or "unselected". It is overwritten from preferences in
     * bindFilter before the first refilter.
     */
    private String mode = "all";
    /**
     * Written inside the main-thread post once the first list has arrived. It keeps the
     * empty-state text hidden while the progress bar still shows.
     */
    private volatile boolean loaded = false;
    private boolean persistent = false;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        // No action bar on this screen
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.hide();
        setContentView(R.layout.activity_app_picker);
        prefs = Prefs.get(this);
        persistent = MODE_PERSISTENT.equals(getIntent().getStringExtra(EXTRA_MODE));
        // Persistent mode reads its set through Prefs.persistentApps, while filter mode reads the
        // "filter_apps" key directly and defaults to an empty set.
        selected.addAll(persistent ? Prefs.persistentApps(this)
                : prefs.getStringSet("filter_apps", new HashSet<>()));
        if (persistent)
        {
            // Re-skin the SAME activity as the persistent-apps picker
            ((TextView) findViewById(R.id.txt_title))
                    .setText(R.string.picker_persistent_title);
            ((TextView) findViewById(R.id.txt_hint))
                    .setText(R.string.picker_persistent_hint);
        }
        count = findViewById(R.id.txt_count);
        empty = findViewById(R.id.txt_empty);
        progress = findViewById(R.id.progress);
        search = findViewById(R.id.et_search);
        clear_search = findViewById(R.id.btn_clear_search);
        RecyclerView list = findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppListAdapter(this, selected, this);
        list.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        clear_search.setOnClickListener(v -> search.setText(""));
        findViewById(R.id.btn_all).setOnClickListener(v -> applyToFiltered(true));
        findViewById(R.id.btn_none).setOnClickListener(v -> applyToFiltered(false));
        // Runs before the text watcher is added and before the load, so `mode` already holds the
        // saved value when the first refilter runs.
        bindFilter();
        // Debounced live search: coalescing keeps fast typing from
        // thrashing the adapter.
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The clear button is shown only while there is text to clear.
                clear_search.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Debounce: each keystroke cancels the pending refilter and schedules a new one
                // 120 ms later. Typing "map" with gaps under 120 ms therefore causes only one
                // refilter, 120 ms after the "p".
                main.removeCallbacks(filter_runnable);
                main.postDelayed(filter_runnable, 120);
            }
        });
        // Runs before any apps are loaded, so it first shows 0 of 0. loadApps updates it again
        // after the list arrives.
        updateCount();
        loadApps();
    }

    /**
     * A single stored Runnable, so removeCallbacks can match the exact instance that postDelayed
     * queued.
     */
    private final Runnable filter_runnable = this::refilter;

    /** Build the full candidate list off the main thread: every launchable
     *  activity plus any previously seen package that is not launchable,
     *  so a selection can never be silently stranded. */
    private void loadApps()
    {
        worker.execute(() ->
        {
            Intent q = new Intent(Intent.ACTION_MAIN);
            q.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> acts = getPackageManager().queryIntentActivities(q, 0);
            List<AppListAdapter.AppEntry> entries = new ArrayList<>();
            Set<String> pkgs = new HashSet<>();
            for (ResolveInfo ri : acts)
            {
                String pkg = ri.activityInfo.packageName;
                // `pkgs.add` returns false for a package already taken. An app with several
                // launcher activities is therefore listed once, under its first activity's label,
                // and this app never lists itself.
                if (pkg.equals(getPackageName()) || !pkgs.add(pkg)) continue;
                String label;
                try
                {
                    label = ri.loadLabel(getPackageManager()).toString();
                }
                catch (Exception ignored)
                {
                    label = pkg;
                }
                entries.add(new AppListAdapter.AppEntry(pkg, label, Prefs.appColor(this, pkg)));
            }
            // Second pass through the same `pkgs` set, so only packages not already added by the
            // launcher query are appended.
            for (String pkg : Prefs.seenPackages(this))
            {
                if (pkg.equals(getPackageName()) || !pkgs.add(pkg)) continue;
                String label;
                try
                {
                    // getApplicationInfo throws for a package that is no longer installed; the
                    // catch then uses the package name as the label.
                    label = getPackageManager()
                            .getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString();
                }
                catch (Exception e)
                {
                    label = pkg;
                }
                entries.add(new AppListAdapter.AppEntry(pkg, label, Prefs.appColor(this, pkg)));
            }
            Collator coll = Collator.getInstance();
            // SECONDARY strength ignores case but still separates accented letters, so "maps" and
            // "Maps" compare equal.
            coll.setStrength(Collator.SECONDARY); // case insensitive
            entries.sort((a, c) -> coll.compare(a.label, c.label));
            // All view, adapter and list updates are posted to the main thread; the worker only
            // builds the local `entries` list.
            main.post(() ->
            {
                all.clear();
                all.addAll(entries);
                loaded = true;
                progress.setVisibility(View.GONE);
                // Sets `loaded` first, so an empty result can show its empty-state message.
                refilter();
                updateCount();
            });
        });
    }

    private void bindFilter()
    {
        Spinner sp = findViewById(R.id.sp_picker_filter);
        ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(
                this, R.array.picker_filter_entries, R.layout.item_spinner);
        ad.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sp.setAdapter(ad);
        String[] modes = {"all", "selected", "unselected"};
        mode = Prefs.pickerFilter(this);
        // indexOf falls back to 0 for an unknown saved value, so the spinner then shows its first
        // entry.
        sp.setSelection(indexOf(modes, mode));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
            {
                String m = modes[pos];
                // The Spinner also reports the preselected position after setSelection. Without
                // this check that report would rewrite the preference and filter again for no
                // change.
                if (m.equals(mode)) return;
                mode = m;
                prefs.edit().putString("picker_filter", m).apply();
                refilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) { }
        });
    }

    private static int indexOf(String[] arr, String v)
    {
        // Linear scan; on no match it returns 0 rather than -1, so the caller can pass the result
        // straight to setSelection.
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return 0;
    }

    /** Apply text search + visibility filter against the (already sorted)
     *  master list. The sorted order is preserved, so no re-sorting needed. */
    private void refilter()
    {
        // Normalises the query: "  Maps " becomes "maps". An empty query after trimming matches
        // every entry.
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<AppListAdapter.AppEntry> out = new ArrayList<>();
        for (AppListAdapter.AppEntry e : all)
        {
            boolean sel = selected.contains(e.pkg);
            // The mode checks run before the text match, so an entry must pass both. For example,
            // in "selected" mode with query "map", only selected apps whose search key contains
            // "map" remain.
            if ("selected".equals(mode) && !sel) continue;
            if ("unselected".equals(mode) && sel) continue;
            if (!q.isEmpty() && !e.searchKey.contains(q)) continue;
            out.add(e);
        }
        filtered = out;
        // Gives the adapter the same list object that is stored in `filtered`.
        adapter.submit(out);
        if (loaded && out.isEmpty())
        {
            // A non-empty query always shows the generic message, whatever the mode. The
            // mode-specific messages appear only when the search box is empty.
            if (!q.isEmpty()) empty.setText(R.string.picker_empty);
            else if ("selected".equals(mode)) empty.setText(R.string.picker_empty_none);
            else if ("unselected".equals(mode)) empty.setText(R.string.picker_empty_all);
            else empty.setText(R.string.picker_empty);
            empty.setVisibility(View.VISIBLE);
        }
        else empty.setVisibility(View.GONE);
    }

    @Override
    public void onToggle(AppListAdapter.AppEntry e, boolean checked)
    {
        if (checked) selected.add(e.pkg);
        else selected.remove(e.pkg);
        persist();
        updateCount();
        // In "all" mode a toggled row stays visible, so only that row is redrawn. In the other
        // modes it may leave the list, for example unchecking an app in "selected" mode removes
        // it, so a full refilter runs.
        if ("all".equals(mode)) adapter.refresh(e.pkg);
        else refilter();
    }

    @Override
    public void onLongPress(AppListAdapter.AppEntry e, int position)
    {
        ColorDialogs.showAppColor(this, e.pkg, e.label, () ->
        {
            // Reloads the stored color into the entry, so a choice of automatic (stored as 0) is
            // also reflected.
            e.colorOverride = Prefs.appColor(this, e.pkg);
            // A negative position means the caller has no row index, so the row is found by
            // package instead.
            if (position >= 0) adapter.notifyItemChanged(position);
            else adapter.refresh(e.pkg);
            sendReeval();
        });
    }

    /** Bulk-select/clear everything currently visible. */
    @SuppressLint("NotifyDataSetChanged")
    private void applyToFiltered(boolean on)
    {
        for (AppListAdapter.AppEntry e : filtered)
        {
            if (on) selected.add(e.pkg);
            else selected.remove(e.pkg);
        }
        persist();
        updateCount();
        // Every visible check state may have changed, so all rows are redrawn.
        adapter.notifyDataSetChanged();
        // In a filtered mode, rows may no longer match. For example, "none" in "selected" mode
        // leaves the list empty.
        if (!"all".equals(mode)) refilter();
        sendReeval();
    }

    private void persist()
    {
        // The key follows the launch mode. A new set is stored, so later changes to `selected` do
        // not share an instance with the saved value.
        prefs.edit().putStringSet(persistent ? "persistent_apps" : "filter_apps",
                new HashSet<>(selected)).apply();
    }

    private void updateCount()
    {
        int n = 0;
        // Counts only selected packages that are in the loaded list. Stored packages missing from
        // `all` are not counted, and `all.size()` is the total.
        for (AppListAdapter.AppEntry e : all) if (selected.contains(e.pkg)) n++;
        count.setText(getString(R.string.picker_selected_count, n, all.size()));
    }

    /** Broadcast a re-evaluation request inside this app. */
    private void sendReeval()
    {
        Intent i = new Intent("com.dravatix.applications.aod.REEVAL");
        // Restricting the intent to this package means only this app's receivers get the
        // broadcast.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending debounced refilter so it cannot run after the activity is destroyed.
        main.removeCallbacks(filter_runnable);
        worker.shutdownNow();
        adapter.shutdown();
        // Single toggles do not broadcast on their own, so this final broadcast also carries them.
        sendReeval();
        super.onDestroy();
    }
}
