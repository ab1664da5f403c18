package com.zenrinex.madv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.xiaomi.madv360.sv1out";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "google_market";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "2.0.5.200715";
}
