/*
 * Builds an index of collapsible settings sections from the parallel header/body ID tables, then
 * keeps their visibility, open state and count chips in step with the search box. The constructor
 * must collect every section's rows before its first apply(), because apply() only works over the
 * cached Row corpora and never rereads the views. Header clicks go through setOpen with
 * persistence, storing each section's open flag in the shared preferences under OPEN_KEY plus the
 * section tag; apply() reads that flag back whenever the search box is empty.
 */
package com.dravatix.applications.aod;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Groups the settings screen into collapsible, labeled sections and runs the
 * instant search box over them.
 *
 * Each row carries one text corpus (its texts, content descriptions, spinner
 * entries and any tag text after '|'); a row matches when every
 * whitespace-separated term occurs in that corpus. A matching section title
 * keeps the whole section visible.
 *
 * While a filter is active matching sections expand, and collapse states are
 * not written back -- the stored state is restored when the box is cleared.
 */
final class SettingsSections {

    /**
     * Joined with the header's tag text, so a header tagged "look" stores its state under
     * "sec_open_look".
     */
    private static final String OPEN_KEY = "sec_open_";

    /** Section order and whether each section starts open. */
    private static final int[] HEADERS = {
        R.id.hdr_basics, R.id.hdr_look, R.id.hdr_time, R.id.hdr_icons,
        R.id.hdr_icon_pos, R.id.hdr_icon_count, R.id.hdr_clock, R.id.hdr_when,
        R.id.hdr_cutout, R.id.hdr_backup, R.id.hdr_advanced };
    /**
     * BODIES and DEFAULT_OPEN are indexed by the same position as HEADERS, so all three arrays
     * must keep the same length and order.
     */
    private static final int[] BODIES = {
        R.id.body_basics, R.id.body_look, R.id.body_time, R.id.body_icons,
        R.id.body_icon_pos, R.id.body_icon_count, R.id.body_clock, R.id.body_when,
        R.id.body_cutout, R.id.body_backup, R.id.body_advanced };
    private static final boolean[] DEFAULT_OPEN = {
        true, false, false, false, false, false, false, false, false, false, false };

    private final Activity act;
    private final SharedPreferences prefs;
    private final View header_block;
    private final TextView no_match;
    /**
     * May be null; apply() checks it before scrolling.
     */
    private final View scroll;
    private final EditText search;
    private final View clear;
    /**
     * Holds only the sections whose header and body were both found, in HEADERS order.
     */
    private final ArrayList<Section> sections = new ArrayList<>();

    private SettingsSections(Activity act, SharedPreferences prefs) {
        this.act = act;
        this.prefs = prefs;
        header_block = act.findViewById(R.id.header_block);
        no_match = act.findViewById(R.id.txt_no_match);
        scroll = act.findViewById(R.id.settings_scroll);
        search = act.findViewById(R.id.et_settings_search);
        clear = act.findViewById(R.id.btn_settings_search_clear);

        for (int s = 0; s < HEADERS.length; s++) {
            final ViewGroup header = act.findViewById(HEADERS[s]);
            final ViewGroup body = act.findViewById(BODIES[s]);
            // A pair missing from the layout is dropped, so search and count chips ignore that
            // section.
            if (header == null || body == null) continue;
            // The title is read from header child 1, which must be a TextView, or this cast
            // throws.
            final Section section = new Section(header, body, String.valueOf(header.getTag()),
                    ((TextView) header.getChildAt(1)).getText().toString(),
                    DEFAULT_OPEN[s]);
            collectRows(section);
            header.setAccessibilityHeading(true);
            // The only place that persists open state; apply() opens and closes sections without
            // writing.
            header.setOnClickListener(v -> {
                hideKeyboard();
                setOpen(section, !section.open, true);
            });
            sections.add(section);
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every edit reruns the whole filter over all sections.
            @Override public void afterTextChanged(Editable s) { apply(); }
        });
        // Returning true consumes the IME action, so pressing search only dismisses the keyboard.
        search.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            search.clearFocus();
            return true;
        });
        // Setting empty text fires afterTextChanged, so apply() restores each stored open state.
        clear.setOnClickListener(v -> {
            search.setText("");
            search.clearFocus();
            hideKeyboard();
        });

        apply(); // restore the stored open-state, show the count chips
    }

    /** Collects the section index once and applies the stored open-state. */
    static void install(Activity act, SharedPreferences prefs) {
        // The instance is not kept here; it stays reachable through the listeners it registers on
        // the views.
        new SettingsSections(act, prefs);
    }

    private void collectRows(Section section) {
        for (int i = 0; i < section.body.getChildCount(); i++) {
            final View row = section.body.getChildAt(i);
            // A row with no String tag gets "row"; a tag starting with "info" marks a searchable
            // row that is left out of the setting counts.
            final String tag = (row.getTag() instanceof String) ? (String) row.getTag() : "row";
            final boolean info = tag.startsWith("info");
            final StringBuilder corpus = new StringBuilder();
            collectText(row, corpus);
            final int bar = tag.indexOf('|');
            // Only text after the first '|' is searchable, e.g. tag "info|burn-in shift" adds "
            // burn-in shift" to the corpus.
            if (bar >= 0) corpus.append(' ').append(tag.substring(bar + 1));
            section.rows.add(new Row(row, corpus.toString().toLowerCase(Locale.ROOT), info));
            if (!info) section.settings++;
        }
    }

    /** Gathers TextView texts, content descriptions and Spinner entries (via
     * its adapter) of a view tree. Runs once per row at install time. */
    private static void collectText(View v, StringBuilder out) {
        // Any TextView subclass, such as a Button or EditText, contributes its current text here.
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append(' ');
        }
        if (v.getContentDescription() != null) {
            out.append(v.getContentDescription()).append(' ');
        }
        if (v instanceof Spinner) {
            final Adapter a = ((Spinner) v).getAdapter();
            if (a != null) {
                for (int i = 0; i < a.getCount(); i++) {
                    final Object item = a.getItem(i);
                    if (item != null) out.append(item).append(' ');
                }
            }
        }
        // Recursion covers nested layouts, so every text anywhere in the row's tree feeds one
        // corpus.
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectText(vg.getChildAt(i), out);
            }
        }
    }

    private void apply() {
        final String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        final boolean filtering = !q.isEmpty();
        // Runs of whitespace split the query, e.g. "  Clock   size " becomes ["clock", "size"].
        final String[] terms = filtering ? q.split("\\s+") : new String[0];
        clear.setVisibility(filtering ? View.VISIBLE : View.GONE);
        // The block above the sections is hidden while a filter is active.
        header_block.setVisibility(filtering ? View.GONE : View.VISIBLE);

        int shown = 0;
        for (Section s : sections) {
            // A matching HEADER keeps its whole section visible.
            final boolean header_hit = filtering
                    && matches(s.title.toLowerCase(Locale.ROOT), terms);
            int matchCount = 0;
            boolean anyRow = false;
            for (Row r : s.rows) {
                // An empty filter shows every row; otherwise a header hit or a row match is
                // enough.
                final boolean vis = !filtering || header_hit || matches(r.text, terms);
                r.view.setVisibility(vis ? View.VISIBLE : View.GONE);
                if (vis) {
                    anyRow = true;
                    if (!r.info) matchCount++;
                }
            }
            // A section with no visible rows and no header hit hides its header; its body is also
            // closed below by setOpen(false).
            final boolean section_vis = !filtering || header_hit || anyRow;
            s.header.setVisibility(section_vis ? View.VISIBLE : View.GONE);
            if (section_vis) shown++;
            if (filtering) {
                // Auto-expand matching sections (visual only -- the stored
                // state is untouched and restored on clear) ...
                setOpen(s, section_vis, false);
                s.count.setText(countText(matchCount)); // ... and count matches, not all
            } else {
                // With no filter, the stored flag wins, falling back to the section's DEFAULT_OPEN
                // entry.
                setOpen(s, prefs.getBoolean(OPEN_KEY + s.tag, s.defaultOpen), false);
                s.count.setText(countText(s.settings));
            }
        }

        // The no-match text appears only when a filter hides every section.
        no_match.setVisibility(filtering && shown == 0 ? View.VISIBLE : View.GONE);
        if (scroll != null) scroll.scrollTo(0, 0);
    }

    /**
     * All terms must appear as substrings, in any order; an empty term array matches everything.
     */
    private static boolean matches(String haystack, String[] terms) {
        for (String t : terms) {
            if (!haystack.contains(t)) return false;
        }
        return true;
    }

    /**
     * The plural resource receives the number both to pick the quantity form and as the format
     * argument.
     */
    private String countText(int matches) {
        return act.getResources().getQuantityString(
                R.plurals.sec_settings_count, matches, matches);
    }

    /**
     * Updates the flag, body visibility, chevron angle (0 open, -90 collapsed) and the spoken hint
     * together; only persist=true writes preferences.
     */
    private void setOpen(Section s, boolean open, boolean persist) {
        s.open = open;
        s.body.setVisibility(open ? View.VISIBLE : View.GONE);
        s.chevron.setRotation(open ? 0f : -90f);
        s.header.setContentDescription(
                act.getString(open ? R.string.sec_close_hint : R.string.sec_open_hint, s.title));
        if (persist) {
            prefs.edit().putBoolean(OPEN_KEY + s.tag, open).apply();
        }
    }

    /**
     * Failures while hiding the keyboard are ignored so a click handler never throws from here.
     */
    private void hideKeyboard() {
        try {
            final InputMethodManager imm = (InputMethodManager)
                    act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        } catch (Exception ignored) { }
    }

    /**
     * One section: its views, cached rows, and the current open flag, which setOpen keeps matching
     * the body visibility.
     */
    private static final class Section {
        final ViewGroup header;
        final ViewGroup body;
        final String tag;
        final String title;
        final ImageView chevron;
        final TextView count;
        final boolean defaultOpen;
        final ArrayList<Row> rows = new ArrayList<>();
        /**
         * Count of non-info rows, filled by collectRows and shown in the chip when no filter is
         * active.
         */
        int settings;
        boolean open;

        Section(ViewGroup header, ViewGroup body, String tag, String title, boolean defaultOpen) {
            this.header = header;
            this.body = body;
            this.tag = tag;
            this.title = title;
            this.defaultOpen = defaultOpen;
            // The header keeps chevron and count chip at fixed child indexes (0 and 2).
            this.chevron = (ImageView) header.getChildAt(0);
            this.count = (TextView) header.getChildAt(2);
        }
    }

    private static final class Row {
        final View view;
        /**
         * Lowercased corpus built once at install, compared against lowercased search terms.
         */
        final String text;
        final boolean info;

        Row(View view, String text, boolean info) {
            this.view = view;
            this.text = text;
            this.info = info;
        }
    }
}
