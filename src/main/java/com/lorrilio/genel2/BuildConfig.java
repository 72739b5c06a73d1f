package com.lorrilio.genel2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.orbit";
    public static final String FLAVOR = "orbit";
    public static final String APP_NAME = "Orbit";
    public static final String APP_ROUTE = "orbit-app";
    public static final String APP_ORIGIN = "https://app.orbit.example";
    public static final int ACCENT = 0xff79c4ff;
    public static final int PANEL = 0xff101f32;
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.0.24";
    public static final String BUILD_TYPE = "release";
}
