package com.dravatix.applications.aod;

/**
 * Pure rules for the allow-while-persistent (ongoing) notification switch, so
 * they can be checked without the service or the overlay.
 *
 * <p>The modes are ordered from least to most trusting: {@link #indexOf} turns
 * the order into a position, and {@link #allow(String, boolean, boolean) allow}
 * treats each mode as a superset of the one before it.
 */
public final class PersistentPolicy
{
    private PersistentPolicy() {}

    public static final String NONE = "none";
    public static final String CALLS = "calls";
    public static final String CALLS_APPS = "calls_apps";
    public static final String ALL = "all";

    /** Least to most trusting. */
    public static final String[] MODES = {NONE, CALLS, CALLS_APPS, ALL};

    /** Position of a mode; an unknown value falls back to {@link #CALLS_APPS}. */
    public static int indexOf(String mode)
    {
        for (int i = 0; i < MODES.length; i++)
        {
            if (MODES[i].equals(mode))
            {
                return i;
            }
        }
        // 2 is the position of CALLS_APPS in MODES; it must change if MODES is reordered. A null
        // mode also lands here.
        return 2;
    }

    /**
     * Null or any value outside MODES is invalid.
     */
    public static boolean valid(String mode)
    {
        for (String m : MODES)
        {
            if (m.equals(mode))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an ongoing (persistent) notification may reach the overlay.
     *
     * @param inCall            the call condition holds
     * @param callersConfigured the app-list condition holds; only consulted in
     *                          {@link #CALLS_APPS} mode
     */
    public static boolean allow(String mode, boolean inCall, boolean callersConfigured)
    {
        // ALL and NONE are decided before the call check, so NONE blocks even during a call.
        if (ALL.equals(mode))
        {
            return true;
        }
        if (NONE.equals(mode))
        {
            return false;
        }
        // Any other mode, including null or an unknown value, allows during a call.
        if (inCall)
        {
            return true;
        }
        // Outside a call, only CALLS_APPS can still allow, and only when the app-list condition
        // holds.
        return CALLS_APPS.equals(mode) && callersConfigured;
    }

    /** Whether the mode consults the app list. Exactly {@link #CALLS_APPS}. */
    public static boolean usesAppList(String mode)
    {
        return CALLS_APPS.equals(mode);
    }
}
