/*
 * Builds a color-choice dialog in code: an "automatic" button that reports 0, followed by a grid
 * of round preset swatches. Any choice calls the callback first and then dismisses the dialog.
 * showAppColor wraps this for one app: it saves the picked value with Prefs.setAppColor and then
 * runs an optional callback, which the app picker uses to redraw the row.
 */
package com.dravatix.applications.aod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Themed color picker: a grid of fat, tappable preset swatches.
 */
public final class ColorDialogs
{
    /** Common AoD presets — bright, visible on AMOLED. */
    public static final int[] PRESET_COLORS = {
            0xFF00E5FF, 0xFF00E676, 0xFFFF3D00, 0xFFFFC400,
            0xFFD500F9, 0xFF2979FF, 0xFFFFFFFF,
    };
    /**
     * Parallel to PRESET_COLORS: entry i names swatch i. Both arrays hold seven entries, so the
     * loop in `show` can index both with the same `i`.
     */
    public static final int[] PRESET_NAMES = {
            R.string.color_cyan, R.string.color_green, R.string.color_red,
            R.string.color_amber, R.string.color_purple, R.string.color_blue,
            R.string.color_white,
    };

    private ColorDialogs() { }

    public interface OnColorPicked
    {
        /** @param color 0 = auto */
        void onColorPicked(int color);
    }

    /** Open the picker dialog for one app's accent color. */
    public static void showAppColor(Context ctx, final String pkg, String label,
            final Runnable onChanged)
    {
        // The app's label is placed into the dialog title string.
        show(ctx, ctx.getString(R.string.dlg_app_color, label), color ->
        {
            // Stores the value as given, including 0 for automatic. `onChanged` may be null and is
            // run only after the value is saved.
            Prefs.setAppColor(ctx, pkg, color);
            if (onChanged != null) onChanged.run();
        });
    }

    public static void show(Context ctx, String title, final OnColorPicked cb)
    {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converted once and used for both side paddings. For example, 20 dp at density 2.0 gives
        // 40 px.
        int pad = dp(ctx, 20);
        root.setPadding(pad, dp(ctx, 12), pad, dp(ctx, 8));

        // "Automatic" row
        Button auto = new Button(ctx);
        auto.setText(R.string.color_auto);
        auto.setTextSize(17);
        auto.setAllCaps(false);
        auto.setTextColor(ContextCompat.getColor(ctx, R.color.hc_text));
        auto.setBackgroundResource(R.drawable.bg_btn_secondary);
        auto.setMinHeight(dp(ctx, 52));
        // Removes the Button's default press elevation animation, so it matches the flat secondary
        // background.
        auto.setStateListAnimator(null);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.bottomMargin = dp(ctx, 14);
        root.addView(auto, alp);

        // Preset swatch grid: 4 columns × 2 rows
        final int COLS = 4;
        final int swatch_px = dp(ctx, 54);
        final int gap = dp(ctx, 8);
        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(COLS);
        root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog is created before the click listeners are set, so each listener can dismiss
        // it. The negative button has a null listener, which simply closes the dialog.
        final AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(root)
                .setNegativeButton(R.string.no, null)
                .create();

        auto.setOnClickListener(v ->
        {
            // 0 is the "automatic" value described in OnColorPicked.
            cb.onColorPicked(0);
            dlg.dismiss();
        });

        for (int i = 0; i < PRESET_COLORS.length; i++)
        {
            // Copied to a final local so each swatch's lambda captures its own preset.
            final int color = PRESET_COLORS[i];
            View swatch = new View(ctx);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            // Hairline so white/black swatches stay visible on the dark bg
            circle.setStroke(dp(ctx, 2), ContextCompat.getColor(ctx, R.color.hc_text_dim));
            // Ripple gives tactile feedback on the big buttons
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(Color.WHITE);
            // The oval mask keeps the ripple inside the circle, not the square view bounds.
            RippleDrawable ripple = new RippleDrawable(
                    ColorStateList.valueOf(0x40000000), circle, mask);
            swatch.setBackground(ripple);
            // Named swatches for TalkBack users
            swatch.setContentDescription(ctx.getString(PRESET_NAMES[i]));
            // A plain View does not take taps or focus by default. Both flags are needed for
            // touch, keyboard and TalkBack activation.
            swatch.setClickable(true);
            swatch.setFocusable(true);
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = swatch_px;
            gp.height = swatch_px;
            gp.setMargins(gap, gap, gap, gap);
            swatch.setLayoutParams(gp);
            swatch.setOnClickListener(v ->
            {
                cb.onColorPicked(color);
                dlg.dismiss();
            });
            grid.addView(swatch);
        }
        dlg.show();
    }

    private static int dp(Context ctx, int dp)
    {
        // Rounds to the nearest pixel. For example, 54 dp at density 2.625 is 141.75, which
        // becomes 142 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }
}
