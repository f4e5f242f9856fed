/*
 * Shows a list of apps, one card per package, with a switch that reports selection changes to a
 * Listener and a long press that reports the row. New lists come in through submit, which diffs
 * them against the last submission on a single background thread, then swaps the bound list and
 * dispatches updates on the main thread. Selection is read from a set the caller owns. Icons load
 * lazily on the same background thread into an LRU cache, and shutdown stops that thread.
 */
package com.dravatix.applications.aod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

    /**
     * colorOverride of 0 means no colour, which hides the dot. searchKey joins the label and the
     * package with a space and lowercases it with Locale.ROOT, so label "Maps" and package "a.b"
     * give "maps a.b".
     */
    static class AppEntry {
        final String pkg;
        final String label;
        int colorOverride;
        final String searchKey;

        AppEntry(String pkg, String label, int colorOverride) {
            this.pkg = pkg;
            this.label = label;
            this.colorOverride = colorOverride;
            this.searchKey = (label + " " + pkg).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * onToggle fires for switch changes, including those from whole-row taps. onLongPress receives
     * the position at press time, which can be RecyclerView.NO_POSITION.
     */
    interface Listener {
        void onToggle(AppEntry entry, boolean checked);

        void onLongPress(AppEntry entry, int position);
    }

    private final Context ctx;
    private final PackageManager pm;
    private final Listener listener;
    /**
     * Owned by the caller and never modified here. It is read live when binding and copied at each
     * submit for diffing.
     */
    private final Set<String> selected;
    /**
     * The list the views bind from. It is changed only on the main thread, right before diff
     * updates are dispatched.
     */
    private final List<AppEntry> items = new ArrayList<>();
    /**
     * The latest list passed to submit, updated at once on the calling thread. Each diff uses it
     * as its old side.
     */
    private List<AppEntry> submitted = new ArrayList<>();
    private Set<String> submittedSel = new HashSet<>();
    /**
     * A single thread, so diffs run in submit order, and their main-thread swaps are posted in
     * that order too. Icon loads share it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds up to 120 icons, counted one per package.
     */
    private final LruCache<String, Drawable> icons = new LruCache<>(120);

    AppListAdapter(Context ctx, Set<String> selected, Listener listener) {
        this.ctx = ctx;
        this.pm = ctx.getPackageManager();
        this.selected = selected;
        this.listener = listener;
    }

    /**
     * next is kept by reference and read later on the io thread, so the caller must not modify it
     * after submitting.
     */
    void submit(List<AppEntry> next) {
        // Diff against the previously submitted list rather than
        // `items`, which is only updated later on the main thread.
        final List<AppEntry> oldList = submitted;
        submitted = next;

        // Capture the `selected` set state at submit time too, so the
        // diff is deterministic.
        final Set<String> selSnapshot = new HashSet<>(selected);
        // The selection saved at the previous submit, so a row whose selection flipped between
        // submits counts as changed.
        final Set<String> oldSel = submittedSel;
        submittedSel = selSnapshot;

        final DiffUtil.Callback callback = new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows are matched by package name alone, so entries within one list need distinct
                // packages.
                return oldList.get(oldItemPosition).pkg.equals(
                        next.get(newItemPosition).pkg);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                AppEntry a = oldList.get(oldItemPosition);
                AppEntry b = next.get(newItemPosition);
                // searchKey is left out because it derives from label and pkg.
                return a.label.equals(b.label)
                        && a.colorOverride == b.colorOverride
                        && oldSel.contains(a.pkg) == selSnapshot.contains(b.pkg);
            }
        };
        // Compute the diff on the io thread, then swap the list and
        // dispatch the updates on the main thread.
        io.execute(() -> {
            DiffUtil.DiffResult res = DiffUtil.calculateDiff(callback);
            main.post(() -> {
                // The list is replaced just before dispatch, so the item count already matches the
                // new list when RecyclerView applies the updates.
                items.clear();
                items.addAll(next);
                res.dispatchUpdatesTo(this);
            });
        });
    }

    /**
     * Scans the bound list, not the latest submission, and notifies only the first match. It does
     * nothing if the package is absent, as when a pending diff has not landed yet.
     */
    void refresh(String pkg) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).pkg.equals(pkg)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Pending diffs and icon loads are dropped, and a later submit or icon load would be rejected
     * by the executor with RejectedExecutionException.
     */
    void shutdown() {
        io.shutdownNow();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_app_row, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        AppEntry e = items.get(position);
        // Selection comes from the live set rather than a submit snapshot, so a bind reflects the
        // current state.
        boolean sel = selected.contains(e.pkg);
        h.name.setText(e.label);
        h.pkg.setText(e.pkg);

        // Card background: themed surface + accent border for
        // selected rows, ripple for tap feedback.
        GradientDrawable base = new GradientDrawable();
        base.setColor(ContextCompat.getColor(ctx, R.color.hc_surface));
        base.setCornerRadius(dp(16));
        // The border is 3 dp and accent-coloured when selected, or 1 dp with the border colour
        // otherwise.
        base.setStroke(dp(sel ? 3 : 1),
                ContextCompat.getColor(ctx, sel ? R.color.hc_accent : R.color.hc_border));

        GradientDrawable mask = new GradientDrawable();
        // The opaque mask only limits the ripple to the same rounded shape. 0x33 alpha on the
        // ripple colour is about 20% white.
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dp(16));
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), base, mask);
        h.itemView.setBackground(ripple);

        // Clearing the listener first stops a recycled row's old listener from firing onToggle for
        // its previous entry when setChecked runs.
        h.sw.setOnCheckedChangeListener(null);
        h.sw.setChecked(sel);
        h.sw.setContentDescription(e.label);
        h.sw.setOnCheckedChangeListener((btn, checked) -> listener.onToggle(e, checked));

        // Whole-row tap toggles, mirroring the switch.
        h.itemView.setOnClickListener(v -> h.sw.toggle());
        h.itemView.setOnLongClickListener(v -> {
            // The position is read at press time, so it is current even if rows moved after this
            // bind.
            listener.onLongPress(e, h.getBindingAdapterPosition());
            return true;
        });

        if (e.colorOverride != 0) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(e.colorOverride);
            dot.setStroke(dp(1), ContextCompat.getColor(ctx, R.color.hc_text));
            h.dot.setBackground(dot);
            h.dot.setVisibility(View.VISIBLE);
        } else {
            h.dot.setVisibility(View.GONE);
        }

        // Lazy icon (off-thread, cached).
        h.icon.setTag(e.pkg);
        Drawable cached = icons.get(e.pkg);
        if (cached != null) {
            h.icon.setImageDrawable(cached);
        } else {
            h.icon.setImageDrawable(ContextCompat.getDrawable(ctx,
                    R.drawable.bg_icon_placeholder));
            final String pkg = e.pkg;
            io.execute(() -> {
                Drawable d = null;
                // A failed lookup leaves the placeholder and caches nothing, so the next bind of
                // that package tries again.
                try { d = pm.getApplicationIcon(pkg); } catch (Exception ignored) { }
                Drawable finalD = d;
                main.post(() -> {
                    if (finalD != null) {
                        icons.put(pkg, finalD);
                        // The holder may have been rebound to another package while loading, and
                        // the tag check keeps the wrong icon off it. The cache is still filled
                        // either way.
                        if (pkg.equals(h.icon.getTag())) h.icon.setImageDrawable(finalD);
                    }
                });
            });
        }
    }

    /**
     * Rounds density-scaled pixels; at a density of 2.0, dp(16) gives 32 and dp(3) gives 6.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics()));
    }

    /**
     * Looks up each row's child views once when it is inflated, so binds reuse them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView pkg;
        final View dot;
        final SwitchCompat sw;

        Holder(View v) {
            super(v);
            icon = v.findViewById(R.id.app_icon);
            name = v.findViewById(R.id.app_name);
            pkg = v.findViewById(R.id.app_pkg);
            dot = v.findViewById(R.id.color_dot);
            sw = v.findViewById(R.id.app_switch);
        }
    }
}
