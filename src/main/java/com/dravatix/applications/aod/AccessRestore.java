package com.dravatix.applications.aod;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Re-appends this app's accessibility service to the enabled
 * accessibility services without disturbing others. Silent no-op if
 * any precondition fails.
 */
public final class AccessRestore {

    private static final String KEY_SERVICES = "enabled_accessibility_services";
    private static final String KEY_ENABLED = "accessibility_enabled";

    /**
     * Checks if the app has WRITE_SECURE_SETTINGS permission.
     * @param ctx Application Context.
     * @return true if granted, false otherwise.
     */
    public static boolean canWrite(Context ctx) {
        // Any exception counts as not granted.
        try {
            return ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks if this app's accessibility service is currently enabled.
     * @param ctx Application Context.
     * @return true if active, false otherwise.
     */
    public static boolean isEnabled(Context ctx) {
        try {
            String current = Settings.Secure.getString(
                    ctx.getContentResolver(), KEY_SERVICES);
            // Plain substring test against the colon-separated list of services.
            return current != null && current.contains(component(ctx));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Flattened "package/class" form, the same form the services list stores.
     */
    private static String component(Context ctx) {
        return new ComponentName(ctx.getPackageName(),
                overlayservice.class.getName()).flattenToString();
    }

    /**
     * Re-enables the accessibility service if the app is enabled, the
     * accessibility notice was seen and the permission is granted.
     * Preserves existing enabled services.
     * @param ctx Application Context.
     * @param reason Debug string for logging.
     * @return true if re-enabled, false otherwise.
     */
    public static boolean restore(Context ctx, String reason) {
        if (!Prefs.enabled(ctx)) return false;
        if (!Prefs.accessSeen(ctx)) return false; // never silently enable before first consent
        if (!canWrite(ctx)) return false;
        // Already listed, so nothing is written and the call reports false.
        if (isEnabled(ctx)) return false;

        String ours = component(ctx);
        try {
            String current = Settings.Secure.getString(
                    ctx.getContentResolver(), KEY_SERVICES);
            // The literal text "null" is treated the same as a missing value.
            if (current == null || "null".equals(current)) current = "";

            String put;
            if (TextUtils.isEmpty(current)) {
                put = ours;
            } else if (current.contains(ours)) {
                put = current;
            } else {
                // Entries are colon-separated; for example "a/.X" becomes "a/.X:" followed by
                // ours.
                put = current + ':' + ours;
            }

            Settings.Secure.putString(ctx.getContentResolver(), KEY_SERVICES, put);
            // Written after the list, and set to 1 even when it was already on.
            Settings.Secure.putInt(ctx.getContentResolver(), KEY_ENABLED, 1);
            Dbg.log("restore", "accessibility re-enabled after " + reason
                    + " -> " + put);
            return true;
        } catch (Throwable t) {
            // Any failure, such as a refused secure-settings write, is logged and returns false.
            Dbg.log("restore", "failed after " + reason + ": " + t);
            return false;
        }
    }

    private AccessRestore() {
    }
}
