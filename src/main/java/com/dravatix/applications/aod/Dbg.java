package com.dravatix.applications.aod;

/** Debug constants and logging hook. */
public final class Dbg {

    /**
     * As a compile-time constant false, code guarded by it is compiled out.
     */
    public static final boolean DEBUG_LOGGING = false;

    public static final String TAG = "AODDBG";
    public static final String TAG_PREFIX = "AOD-";

    private Dbg() { }

    /** Debug logging hook; does nothing. */
    public static void log(String tag, String msg) {
    }
}
