package com.quanetia.chineselistener;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quanetia.chineselistenerlite";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 197;
    public static final String VERSION_NAME = "1.9.2";

    public static final boolean IS_DONATE = false;
}
