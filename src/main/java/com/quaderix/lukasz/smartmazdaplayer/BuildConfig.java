package com.quaderix.lukasz.smartmazdaplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quaderix.lukasz.smartmazdaplayer.demo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "11.0";
}
