package com.dravatix.applications.aod;

public final class BuildConfig
{
    public static final String APPLICATION_ID = "com.dravatix.applications.aod";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10103;
    public static final String VERSION_NAME = "1.1.3";
    public static final String GitHash = "7dd420ff";
}
